package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Container for parameter values and may be used to encode additional parameter
 * bits into an AP transaction rule encoding. This assumes only one encoded
 * parameter along the chain to prevent complications with defaulting.
 *
 */
public class AHBMemoryParameters extends AbstractMemoryParameters {

	/**
	 * Wrap the standard Parameter and specialize
	 */
	static class HProtParameter extends StandardMemoryParameter {
		/**
		 * Matches AHBAP.HPROT_MASK, so a parameter value can never exceed what the AP setter would
		 * keep.
		 */
		static final int MAX = 0x7f;
		public static final String KEY = "HPROT";

		public HProtParameter(Long value) throws DTSLException {
			super(KEY, value, MAX);
		}

		public HProtParameter() throws DTSLException {
			super(KEY, (long) getDefault(), MAX);
		}

		public static int getDefault() {
			// Equals AHBAP.HPROT_DEFAULT.
			return 0x43;
		}
	}

	int hprot;

	/**
	 * The list is copied into a new set, so later changes to the caller's list do not affect it. A
	 * null list gives an empty set, and encodeRule then uses prot as given.
	 */
	public AHBMemoryParameters(List<IMemoryParameter> parameterList, int prot) {
		parameters = new HashSet<IMemoryParameter>();
		if (parameterList != null) {
			parameters.addAll(parameterList);
		}
		hprot = prot;
	}

	public static List<IDeviceMemoryParameterInfo> getDeviceInfos() {
		IDeviceMemoryParameterInfo hProtInfo = new AbstractDeviceParamInfo(
				HProtParameter.KEY, Messages.HPROT_PARAMETER_USAGE.format()) {
			@Override
			public IMemoryParameter constructParam(long value)
					throws DTSLException {
				return new HProtParameter(value);
			}
		};
		return Collections.singletonList(hProtInfo);
	}

	@Override
	public int encodeRule() {
		// An HProtParameter in the set overrides the constructor value and overwrites the hprot
		// field. With several, which one wins depends on HashSet iteration order.
		for (IMemoryParameter param : parameters) {
			if (param instanceof HProtParameter) {
				hprot = ((HProtParameter) param).getInt();
			}
		}
		return AHBAP.encodeRule(hprot);
	}
}
