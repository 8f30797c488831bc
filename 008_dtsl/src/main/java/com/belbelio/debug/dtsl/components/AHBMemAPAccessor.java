/*
 * Memory accessor for an AHB access port that lets callers attach an HPROT memory parameter to
 * accesses. Parameter lists are wrapped into AHBMemoryParameters, with the accessor's current
 * hprot as the fallback value. makeRule passes through a rule already flagged as encoded and
 * otherwise builds one from hprot. Default parameters come from the port's default protection
 * masked to seven bits, or from HProtParameter's own default when the port cannot supply one.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameters;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;

import java.util.Collections;
import java.util.List;

/**
 * Memory accessor for AHB-AP targets, supports parameters
 *
 */
public class AHBMemAPAccessor extends DeviceMemoryAccessor implements
		IMemoryParametersInfo {
	/**
	 * -1 marks that no HPROT has been set; getParameters and makeRule pass it on unchanged.
	 */
	int hprot = -1;
	/**
	 * Address width reported by getAddressWidth, fixed at 32 bits.
	 */
	private int width = 32;

	/**
	 * Built once per accessor; getMemoryParameterInfo returns the same list instance on every
	 * call.
	 */
	private final List<IDeviceMemoryParameterInfo> deviceInfos = AHBMemoryParameters
			.getDeviceInfos();

	public AHBMemAPAccessor(String prefix, AHBAP target, String descr)
			throws DTSLException {
		super(prefix, target, descr);
	}

	/**
	 * The current hprot is used when the caller's list holds no HPROT parameter.
	 */
	public IMemoryParameters getParameters(List<IMemoryParameter> params) {
		return new AHBMemoryParameters(params, hprot);
	}

	@Override
	public List<IDeviceMemoryParameterInfo> getMemoryParameterInfo() {
		return deviceInfos;
	}

	@Override
	public List<IMemoryParameter> getDefaultParameters() throws DTSLException {
		try {
			// getDefaultProt may throw DTSLException, and the catch then falls back to
			// HProtParameter's default of 0x43; the mask keeps the value within the parameter's
			// maximum of 0x7F.
			int hprot = ((AHBAP) target).getDefaultProt() & AHBAP.HPROT_MASK;
			return Collections.singletonList((IMemoryParameter) new AHBMemoryParameters.HProtParameter((long) hprot));
		} catch (DTSLException e) {
			return Collections.singletonList((IMemoryParameter) new AHBMemoryParameters.HProtParameter());
		}
	}

	public int getHProt() {
		return hprot;
	}

	public void setHProt(int prot) {
		this.hprot = prot;
	}

	@Override
	public int makeRule(int rule) {
		int newRule = 0;
		// A rule with bit 15 set already carries encoded parameters and is returned as is, flag
		// included; otherwise the incoming rule's bits are discarded and the rule is rebuilt from
		// hprot.
		if (AHBMemoryParameters.hasParametersEncoded(rule)) {
			newRule = rule;
		} else {
			newRule = AHBAP.encodeRule(hprot);
		}
		return newRule;
	}

	@Override
	public int getAddressWidth() {
		return width;
	}

	@Override
	public IMemoryParametersInfo getAdditionalParameters() {
		return this;
	}

	@Override
	public boolean supportsMemoryParameters() {
		return true;
	}
}
