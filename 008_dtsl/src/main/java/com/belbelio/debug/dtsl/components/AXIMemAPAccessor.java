/*
 * Memory accessor for an AXI access port that builds transaction rules from five fields: domain,
 * mode, ACE, prot and cache. Fields start at the parameter defaults, with prot at -1, and each
 * setter marks its field as explicitly set. When makeRule receives a rule flagged as encoded,
 * addCommandLineParams decodes its fields and copies in only those not set explicitly. An unset
 * prot then falls back to the port's default, and the rule is re-encoded with the flag cleared.
 * The constructor accepts only bus widths 32, 40 or 64.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameters;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory accessor for AXI-AP
 *
 */
public class AXIMemAPAccessor extends DeviceMemoryAccessor implements
IMemoryParametersInfo {
	int domain = AXIMemoryParameters.DomainParameter.getDefault();
	int mode = AXIMemoryParameters.ModeParameter.getDefault();
	int ace = AXIMemoryParameters.ACEParameter.getDefault();
	/**
	 * -1 means unset; makeRule then substitutes the port's default protection.
	 */
	int prot = -1;
	int cache = AXIMemoryParameters.CacheParameter.getDefault();
	// track if we have been set with non defaults
	boolean domainSet = false;
	boolean modeSet = false;
	boolean aceSet = false;
	boolean protSet = false;
	boolean cacheSet = false;
	private int width;
	private final List<IDeviceMemoryParameterInfo> deviceInfos;

	public AXIMemAPAccessor(String prefix, AXIAP target, String descr, int busWidth) throws DTSLException {
		super(prefix, target, descr);
		// Any other width throws DTSLException, so a constructed accessor reports 32, 40 or 64
		// from getAddressWidth.
		if (busWidth == 32 || busWidth == 40 || busWidth == 64) {
			width = busWidth;
		} else {
			throw new DTSLException(Messages.INVALID_BUS_WIDTH.format(busWidth).toString());
		}
		deviceInfos = AXIMemoryParameters.getDeviceParamInfos();
	}

	@Override
	public IMemoryParametersInfo getAdditionalParameters() {
		return this;
	}

	@Override
	public IMemoryParameters getParameters(List<IMemoryParameter> params) {
		// The current field values act as fallbacks for any field the caller's list does not
		// supply.
		return new AXIMemoryParameters(params, domain, mode, ace, prot, cache);
	}

	@Override
	public List<IMemoryParameter> getDefaultParameters() throws DTSLException {
		// A new list is built per call; four fields take their parameter defaults and only prot
		// asks the port.
		List<IMemoryParameter> defaults = new ArrayList<IMemoryParameter>();
		defaults.add(new AXIMemoryParameters.ACEParameter());
		defaults.add(new AXIMemoryParameters.CacheParameter());
		defaults.add(new AXIMemoryParameters.DomainParameter());
		defaults.add(new AXIMemoryParameters.ModeParameter());
		try {
			// AXIAP.getDefaultProt handles its own lookup failure, so the catch takes effect if
			// building ProtParameter from that value throws; the fallback is ProtParameter's
			// default of 3.
			int prot = ((AXIAP) target).getDefaultProt();
			defaults.add(new AXIMemoryParameters.ProtParameter((long) prot));
		} catch (DTSLException e) {
			defaults.add(new AXIMemoryParameters.ProtParameter());
		}
		return defaults;
	}

	@Override
	public List<IDeviceMemoryParameterInfo> getMemoryParameterInfo() {
		return deviceInfos;
	}

	@Override
	public boolean supportsMemoryParameters() {
		return true;
	}

	public int getProt() {
		return prot;
	}

	/**
	 * for command line use only
	 *
	 * @param prot
	 */
	public void setProt(int prot) {
		this.prot = prot;
		// Marking prot as explicit stops a flagged rule passed to makeRule from replacing it; the
		// other setters work the same way for their fields.
		protSet = true;
	}

	public int getCache() {
		return cache;
	}

	/**
	 * for command line use only
	 *
	 * @param cache
	 */
	public void setCache(int cache) {
		this.cache = cache;
		cacheSet = true;
	}

	public int getDomain() {
		return domain;
	}

	public void setDomain(int domain) {
		this.domain = domain;
		domainSet = true;
	}

	public boolean getACEEnable() {
		// Any ACE value other than 1 reads as disabled.
		if (ace == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setACEEnable(boolean enable) {
		ace = enable ? 1 : 0;
		aceSet = true;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		modeSet = true;
	}

	@Override
	public int makeRule(int rule) {
		int newRule = 0;
		// Only a rule with bit 15 set is decoded; otherwise the incoming rule is ignored and the
		// current fields alone decide the result.
		if (AXIMemoryParameters.hasParametersEncoded(rule)) {
			// set our parameter members at an appropriate point in the chain
			addCommandLineParams(rule);
		}
		int protToUse = prot;
		if (protToUse == -1) {
			// AXIAP.getDefaultProt returns the port default shifted past the cache bits, or 3 when
			// it cannot be read.
			protToUse = ((AXIAP) target).getDefaultProt();
		}
		newRule = AXIAP.encodeRule(domain, mode, ace, protToUse, cache);
		// Example: domain 3, mode 0, ACE 0, prot 2, cache 0 encodes to 0x8320 and is returned as
		// 0x0320.
		return AXIMemoryParameters.stripEncodedFlag(newRule);
	}

	/**
	 * command line parameters only set those not already set.
	 *
	 * @param rule
	 */
	private void addCommandLineParams(int rule) {
		// Example: rule 0x8320 decodes to mode 0, domain 3, ACE 0, prot 2, cache 0; the masks
		// ignore bit 15.
		int mode = rule >> AXIAP.MODE_SHIFT;
		mode &= 0xf;
		int domain = rule >> AXIAP.DOMAIN_SHIFT;
		domain &= 3;
		int ace = rule >> AXIAP.ACE_SHIFT;
		ace &= 1;
		int prot = rule >> AXIAP.PROT_SHIFT;
		prot &= 7;
		int cache = rule >> AXIAP.CACHE_SHIFT;
		cache &= 0xf;
		if (!modeSet) {
			this.mode = mode;
		}
		if (!domainSet) {
			this.domain = domain;
		}
		if (!aceSet) {
			this.ace = ace;
		}
		// Decoded values stay in the fields for later calls, but the set flags stay false, so a
		// later flagged rule can replace them again. A decoded prot is never -1, so after this
		// makeRule no longer consults the port default.
		if (!protSet) {
			this.prot = prot;
		}
		if (!cacheSet) {
			this.cache = cache;
		}
	}

	@Override
	public int getAddressWidth() {
		return this.width;
	}
}
