package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameters;
import com.belbelio.text.IFormattedMessage;

import java.util.Set;

/**
 * Base Memory parameter holder
 *
 */

abstract class AbstractMemoryParameters implements IMemoryParameters {

	/**
	 * Bit 15 (0x8000) marks a rule as carrying parameter bits. It is the same bit that
	 * AXIAP.encodeRule always sets.
	 */
	protected static int encodedFlag = 1 << 15;

	protected Set<IMemoryParameter> parameters;

	@Override
	public Set<IMemoryParameter> getParameters() {
		// Returns the live set, so changes made through it affect the next encodeRule.
		return parameters;
	}

	/**
	 * Check our flag is present
	 *
	 * @param rule the transaction rule
	 * @return true if the rule carries encoded parameters
	 */
	public static boolean hasParametersEncoded(int rule) {
		// Only bit 15 is tested. The other bits are ignored.
		if ((rule & encodedFlag) == encodedFlag) {
			return true;
		}
		return false;
	}

	public static int stripEncodedFlag(int rule) {
		// Clears only bit 15. For example, 0x8320 becomes 0x0320, and a rule without the flag is
		// unchanged.
		return rule & (~encodedFlag);
	}

	/**
	 * Partial implementation of description
	 *
	 */
	protected static abstract class AbstractDeviceParamInfo implements
	IDeviceMemoryParameterInfo {
		private final String key;
		private final IFormattedMessage desc;

		public AbstractDeviceParamInfo(String key, IFormattedMessage desc) {
			this.key = key;
			this.desc = desc;
		}

		@Override
		public IFormattedMessage usageDescription() {
			return desc;
		}

		@Override
		public String getKey() {
			return key;
		}
	}
}
