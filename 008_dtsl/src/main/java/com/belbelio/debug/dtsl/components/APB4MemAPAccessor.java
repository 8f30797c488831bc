/*
 * Memory accessor for an APB4 access port that accepts a PROT memory parameter. getParameters
 * wraps the caller's list, using the current prot as the fallback value. makeRule keeps a rule
 * already flagged as encoded and otherwise encodes prot. Default parameters use the port's default
 * protection masked to seven bits, or PROT's own default when the port cannot supply one.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameters;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;

import java.util.Collections;
import java.util.List;

/**
 * APB4AP memory accessor, supports parameters
 *
 */
public class APB4MemAPAccessor extends DeviceMemoryAccessor implements IMemoryParametersInfo {
	/**
	 * -1 marks that no PROT has been set; getParameters and makeRule pass it on unchanged.
	 */
	private int prot = -1;

	public APB4MemAPAccessor(String prefix, IDevice target, String descr) {
		super(prefix, target, descr);
	}

	@Override
	public boolean supportsMemoryParameters() {
		return true;
	}

	@Override
	public IMemoryParameters getParameters(List<IMemoryParameter> params) {
		return new APB4MemoryParameters(params, prot);
	}

	@Override
	public List<IMemoryParameter> getDefaultParameters() throws DTSLException {
		try {
			// The cast requires the target to be an APB4AP; if getDefaultProt throws
			// DTSLException, the parameter falls back to ProtParameter's default of 0x30.
			int prot = ((APB4AP) target).getDefaultProt() & APB4AP.PROT_MASK;
			return Collections.singletonList((IMemoryParameter) new APB4MemoryParameters.ProtParameter((long) prot));
		} catch(DTSLException e) {
			return Collections.singletonList((IMemoryParameter) new APB4MemoryParameters.ProtParameter());
		}
	}

	@Override
	public List<IDeviceMemoryParameterInfo> getMemoryParameterInfo() {
		// A new description list is built on each call rather than cached.
		return APB4MemoryParameters.getDeviceInfos();
	}

	@Override
	public int makeRule(int rule) {
		int newRule;
		// A rule with bit 15 set already encodes its parameters and passes through unchanged;
		// otherwise prot alone decides the new rule.
		if (APB4MemoryParameters.hasParametersEncoded(rule)) {
			newRule = rule;
		} else {
			newRule = APB4AP.encodeRule(prot);
		}
		return newRule;
	}

	@Override
	public IMemoryParametersInfo getAdditionalParameters() {
		return this;
	}
}
