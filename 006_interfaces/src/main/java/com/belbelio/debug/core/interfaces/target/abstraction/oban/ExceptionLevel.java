package com.belbelio.debug.core.interfaces.target.abstraction.oban;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * {@link Enum} defining the exception levels available to CPUs.
 */
public enum ExceptionLevel {

	/** Exception Level 0 */
	EL0,

	/** Exception Level 1 */
	EL1,

	/** Exception Level 2 */
	EL2,

	/** Exception Level 3 */
	EL3;

	/** Exception levels indexed by their EL number. */
	private static final ExceptionLevel[] MAP;

	static {
		// Explicit mapping instead of relying on the enum ordinal
		MAP = new ExceptionLevel[4];
		MAP[0] = EL0;
		MAP[1] = EL1;
		MAP[2] = EL2;
		MAP[3] = EL3;
	}

	/**
	 * @param cpsrVal the CPSR value
	 * @return the current {@link ExceptionLevel}
	 * @throws DebugException on failure to determine EL
	 */
	public static ExceptionLevel getCurrentExceptionLevel(final long cpsrVal) throws DebugException {
		// Bits 3:2 hold the EL, so 0x3C5 & 0xC = 0x4, which shifts to 1 (EL1). The index is always
		// 0 to 3, so MAP cannot go out of bounds.
		final int mode = ((int)cpsrVal & 0xC) >>> 2; // bits 3 and 2 defines the EL index
		return MAP[mode];
	}

	/**
	 * @param oldCpsrVal the current CPSR value
	 * @param el the requested {@link ExceptionLevel}
	 * @return the CPSR value with the exception level bits set for <code>el</code>
	 */
	public static long getCpsrValForEl(final long oldCpsrVal, final ExceptionLevel el) {
		// clear the exception level bits
		long cpsrVal = oldCpsrVal & ~0xEL;
		// The mask 0xE clears bits 3:1 and keeps bit 0, so 0x3C5 with EL2 gives 0x3C9. EL0 or null
		// sets no bits, which leaves the EL0 encoding.
		if (el == EL3) {
			cpsrVal |= 0xCL;
		} else if (el == EL2) {
			cpsrVal |= 0x8L;
		} else if (el == EL1) {
			cpsrVal |= 0x4L;
		}

		return cpsrVal;
	}
}
