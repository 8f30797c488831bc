/*
 * Constants for the BBB component: indices 0 to 3 of its four frame registers, and bit masks for
 * the fields inside the POSITION, MASTER and FLOW registers.
 */
package com.belbelio.debug.dtsl.components;

/**
 * Register (Frame) Definitions for the BBB component.
 */
public class BBBRegisters
{
	// Frame Registers
	public static final int POSITION = 0;
	public static final int MASTER = 1;
	public static final int FLOW = 2;
	public static final int BASE = 3;

	// Fields within POSITION
	public static final int POSITION_Wrap = 0x00000004;
	/**
	 * Clears the low three bits to get the pointer, so 0x1007 masks to 0x1000; bit 2 is the Wrap
	 * flag.
	 */
	public static final int POSITION_PointerMask = 0xFFFFFFF8;

	// Fields within MASTER
	public static final int MASTER_En = 0x80000000;
	public static final int MASTER_HaltReq = 0x00000200;
	public static final int MASTER_RAMPriv = 0x00000100;
	public static final int MASTER_SFRWPriv = 0x00000080;
	public static final int MASTER_TStopEn = 0x00000040;
	public static final int MASTER_TStartEn = 0x00000020;
	/**
	 * Covers bits 0 to 4 of MASTER.
	 */
	public static final int MASTER_Mask = 0x0000001F;

	// Fields within FLOW
	static final long FLOW_Watermark = 0xFFFFFFFC;
	public static final int FLOW_AutoHalt = 0x00000002;
	public static final int FLOW_AutoStop = 0x00000001;

}
