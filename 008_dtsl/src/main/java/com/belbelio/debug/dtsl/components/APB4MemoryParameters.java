/*
 * Holds the PROT memory parameter for APB4 access port transfers and turns it into a transaction
 * rule. The accessor creates an instance from the user's parameter list plus its own prot value.
 * encodeRule lets any ProtParameter in the set override that value before calling
 * APB4AP.encodeRule. getDeviceInfos describes the PROT key, so callers can build ProtParameter
 * values from raw numbers.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * parameters for the APB4-AP memory access
 *
 */
public class APB4MemoryParameters extends AbstractMemoryParameters {
	/**
	 * Wrap the standard Parameter and specialize
	 */
	static class ProtParameter extends StandardMemoryParameter {
		static final int PROT_DEFAULT = 0x30;		// System user privileged non-secure normal non-bufferable
		/**
		 * The maximum given to StandardMemoryParameter is APB4AP's mask, so the parameter and the
		 * port both work with seven bits.
		 */
		static final int MAX = APB4AP.PROT_MASK;
		public static final String KEY = "PROT";

		public ProtParameter(Long value) throws DTSLException {
			super(KEY, value, MAX);
		}

		public ProtParameter() throws DTSLException {
			super(KEY, (long) getDefault(), MAX);
		}

		public static int getDefault() {
			return PROT_DEFAULT;
		}
	}

	int prot;

	/**
	 * Entries are copied into a new HashSet, so a null list leaves an empty set and entries equal
	 * by equals are kept once.
	 */
	public APB4MemoryParameters(List<IMemoryParameter> parameterList, int prot) {
		parameters = new HashSet<IMemoryParameter>();
		if(parameterList != null) {
			this.parameters.addAll(parameterList);
		}
		this.prot = prot;
	}

	public static List<IDeviceMemoryParameterInfo> getDeviceInfos() {
		// The anonymous description ties the PROT key to its usage text and to a factory that
		// builds a ProtParameter from a raw number.
		IDeviceMemoryParameterInfo protInfo = new AbstractDeviceParamInfo(ProtParameter.KEY, Messages.PROT_PARAMETER_USAGE.format()) {
			@Override
			public IMemoryParameter constructParam(long value) throws DTSLException {
				return new ProtParameter(value);
			}
		};
		return Collections.singletonList(protInfo);
	}

	@Override
	public int encodeRule() {
		// If several ProtParameter entries exist, the last one in the HashSet's unspecified
		// iteration order wins; with none, the prot passed to the constructor stays.
		for(IMemoryParameter param : parameters) {
			if(param instanceof ProtParameter) {
				prot = ((ProtParameter) param).getInt();
			}
		}
		return APB4AP.encodeRule(prot);
	}
}
