package com.belbelio.debug.core.targetabstraction.arm.v7a;

/**
 * 
 * Wrapper around the CP15:PA register used to report physical addresses when
 * doing lookups with various VA to PA register pairs.
 * 
 */
public class PhysicalAddressRegister {

	private final long content;

	public PhysicalAddressRegister(long content) {
		this.content = content;
	}

	/**
	 *
	 * The address returned may be the super-section base address if the result
	 * was {@link #isSuperSection()}
	 * 
	 */
	public long getAddress() {
		return content & PAR_MASK;
	}

	public boolean isOuterShareAble() {
		if ((content & NOS_BIT) == 0) {
			return true;
		}
		return false;
	}

	public boolean isSecure() {
		if ((content & NS_BIT) == 0) {
			return true;
		}
		return false;
	}

	public boolean isShareAble() {
		if ((content & SH_BIT) != 0) {
			return true;
		}
		return false;
	}

	public boolean isSuperSection() {
		if ((content & SS) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 0 clear means the lookup produced an address; when it is set, getFaultStatus decodes the
	 * cause.
	 */
	public boolean conversionSucceeded() {
		if ((content & FAULT) == 0) {
			return true;
		}
		return false;
	}

	public boolean wasExternalAbort() {
		if ((content & EXT_BIT) != 0) {
			return true;
		}
		return false;
	}

	public boolean wasRead() {
		if ((content & WNR_BIT) == 0) {
			return true;
		}
		return false;
	}

	public DFSR getFaultStatus() {
		// FS occupies bits 1 to 5, so the shift yields 0..31; e.g. content 0x0F gives 0x0E >>> 1 =
		// 7, which is TFP. Returns null for a code with no DFSR constant.
		return DFSR.lookup((int) ((content & FS_BITS) >>> 1));
	}

	// actual PA value
	private static final int PAR_MASK = 0xfffff800;
	// non-outer-sharable
	private static final int NOS_BIT = 1 << 10;
	// non-secure
	private static final int NS_BIT = 1 << 9;
	// shareable
	private static final int SH_BIT = 1 << 7;
	// super-section?
	private static final int SS = 1 << 1;
	// fault bit
	private static final int FAULT = 1;
	// external abort
	private static final int EXT_BIT = 1 << 12;
	// fault happened on write?
	private static final int WNR_BIT = 1 << 10;
	// if fault this contains the DFSR which equates to fault code
	private static final int FS_BITS = 0x3e;
}
