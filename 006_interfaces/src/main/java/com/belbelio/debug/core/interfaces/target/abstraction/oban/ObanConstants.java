package com.belbelio.debug.core.interfaces.target.abstraction.oban;

/**
 * Oban constants
 *
 */
public interface ObanConstants {

	/** SCR register : NS bit */
	long SCR_NS_BIT = 0x1;

	/** CPSR/SPSR: MODE MASK */
	static final long CPSR_MODE_MASK = 0x0000000F;

	/** CPSR/SPSR: exception level modes */
	static final int EL0t_MODE = 0x00000000;
	/**
	 * Bits 3:2 give the EL, as read by ExceptionLevel. Bit 0 is clear for t and set for h, so EL2h
	 * is 0x9.
	 */
	static final int EL1t_MODE = 0x00000004;
	static final int EL1h_MODE = 0x00000005;
	static final int EL2t_MODE = 0x00000008;
	static final int EL2h_MODE = 0x00000009;
	static final int EL3t_MODE = 0x0000000C;
	static final int EL3h_MODE = 0x0000000D;

	/** Instruction set bit mask */
	long CPSR_nRW_BIT = 0x00000010;

}
