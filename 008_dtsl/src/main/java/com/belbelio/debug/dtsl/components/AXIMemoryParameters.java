/*
 * Collects AXI memory parameters (domain, mode, ACE, prot, cache) and turns them into a
 * transaction rule. An instance starts from the accessor's current field values and a copied set
 * of user parameters. encodeRule overrides each field with a matching parameter from the set and
 * packs the result with AXIAP.encodeRule, which also sets the encoded flag. getDeviceParamInfos
 * describes the five keys and builds the matching parameter class from a raw value. Each key
 * therefore maps to exactly one subclass that encodeRule recognises.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Container for parameter values and may be used to encode additional parameter
 * bits into an AP transaction rule encoding. This assumes only one encoded
 * parameter along the chain to prevent complications with defaulting.
 *
 */
public class AXIMemoryParameters extends AbstractMemoryParameters {
	/**
	 * Fields for AXI specific parameters
	 */
	static final String PROT = "PROT";
	/**
	 * Each key is used by exactly one parameter class below.
	 */
	static final String CACHE = "CACHE";
	static final String ACE = "ACE";
	static final String MODE = "MODE";
	static final String DOMAIN = "DOMAIN";

	/**
	 * Wrap the standard Parameter and specialize
	 */
	static class DomainParameter extends StandardMemoryParameter {
		/**
		 * The maximum passed on is the default, 3, the largest value the two-bit domain field
		 * holds.
		 */
		static final int MAX = AXIAP.DEFAULT_DOMAIN;

		public DomainParameter(Long value) throws DTSLException {
			super(DOMAIN, value, MAX);
		}

		public DomainParameter() throws DTSLException {
			super(DOMAIN, (long) getDefault(), MAX);
		}

		public static int getDefault() {
			return AXIAP.DEFAULT_DOMAIN;
		}
	}

	/**
	 * Mode and cache each fill four bits, so their maximum is 0xf. Neither class declares its own
	 * getDefault, so the inherited one supplies their defaults.
	 */
	static class ModeParameter extends StandardMemoryParameter {
		static final int MAX = 0xf;

		public ModeParameter(Long value) throws DTSLException {
			super(MODE, value, MAX);
		}

		public ModeParameter() throws DTSLException {
			super(MODE, (long) getDefault(), MAX);
		}
	}

	static class ACEParameter extends StandardMemoryParameter {
		/**
		 * ACE is a single bit, so its maximum is 1.
		 */
		static final int MAX = 0x1;

		public ACEParameter(Long value) throws DTSLException {
			super(ACE, value, MAX);
		}

		public ACEParameter() throws DTSLException {
			super(ACE, (long) getDefault(), MAX);
		}
	}

	static class CacheParameter extends StandardMemoryParameter {
		static final int MAX = 0xf;

		public CacheParameter(Long value) throws DTSLException {
			super(CACHE, value, MAX);
		}

		public CacheParameter() throws DTSLException {
			super(CACHE, (long) getDefault(), MAX);
		}
	}

	static class ProtParameter extends StandardMemoryParameter {
		/**
		 * A maximum of 7 matches the three prot bits that AXIAP.encodeRule keeps.
		 */
		static final int MAX = 7;

		public ProtParameter(Long value) throws DTSLException {
			super(PROT, value, MAX);
		}

		public ProtParameter() throws DTSLException {
			super(PROT, (long) getDefault(), MAX);
		}

		public static int getDefault() {
			// The default protection reuses DEFAULT_DOMAIN, so it is 3.
			return AXIAP.DEFAULT_DOMAIN;
		}
	}

	/**
	 * These are fallback values from the accessor; encodeRule overwrites them in place when the
	 * set has a matching parameter, so a second call still sees those overrides.
	 */
	int domain;
	int mode;
	int ace;
	int prot;
	int cache;

	public AXIMemoryParameters(List<IMemoryParameter> parameterList,
			int domain, int mode, int ace, int prot, int cache) {
		// Copying into a new HashSet means a null list gives an empty set, and parameters that are
		// equal by equals count once.
		parameters = new HashSet<IMemoryParameter>();
		if (parameterList != null) {
			this.parameters.addAll(parameterList);
		}
		this.domain = domain;
		this.mode = mode;
		this.ace = ace;
		this.prot = prot;
		this.cache = cache;
	}

	public static List<IDeviceMemoryParameterInfo> getDeviceParamInfos() {
		// A new list is returned on each call, in the order domain, mode, ACE, prot, cache.
		List<IDeviceMemoryParameterInfo> result = new ArrayList<IDeviceMemoryParameterInfo>();
		result.add(new AbstractDeviceParamInfo(DOMAIN,
				Messages.AXI_DOMAIN_DESC.format()) {
			@Override
			public IMemoryParameter constructParam(long value)
					throws DTSLException {
				return new DomainParameter(value);
			}
		});
		result.add(new AbstractDeviceParamInfo(MODE,
				Messages.AXI_MODE_DESC.format()) {
			@Override
			public IMemoryParameter constructParam(long value)
					throws DTSLException {
				return new ModeParameter(value);
			}
		});
		result.add(new AbstractDeviceParamInfo(ACE, Messages.AXI_ACE_DESC
				.format()) {
			@Override
			public IMemoryParameter constructParam(long value)
					throws DTSLException {
				return new ACEParameter(value);
			}
		});
		result
		.add(new AbstractDeviceParamInfo(PROT, Messages.AXI_PROT_DESC
				.format()) {
					@Override
					public IMemoryParameter constructParam(long value)
							throws DTSLException {
						return new ProtParameter(value);
					}
				});
		result.add(new AbstractDeviceParamInfo(CACHE,
				Messages.AXI_CACHE_DESC.format()) {
			@Override
			public IMemoryParameter constructParam(long value)
					throws DTSLException {
				return new CacheParameter(value);
			}
		});

		return result;
	}

	@Override
	public int encodeRule() {
		// If the set holds two parameters of the same class, the one iterated last wins, and
		// HashSet order is unspecified. Example: fallbacks domain 3, mode 0, ACE 0, prot 5, cache
		// 0 plus a set holding only ProtParameter 2 give 0x8320.
		for (IMemoryParameter param : parameters) {
			if (param instanceof DomainParameter) {
				domain = ((DomainParameter) param).getInt();
			} else if (param instanceof ModeParameter) {
				mode = ((ModeParameter) param).getInt();
			} else if (param instanceof ACEParameter) {
				ace = ((ACEParameter) param).getInt();
			} else if (param instanceof ProtParameter) {
				prot = ((ProtParameter) param).getInt();
			} else if (param instanceof CacheParameter) {
				cache = ((CacheParameter) param).getInt();
			}
		}
		// Unlike the result of AXIMemAPAccessor.makeRule, this rule keeps bit 15 set.
		return AXIAP.encodeRule(domain, mode, ace, prot, cache);
	}
}
