/*
 * Gives register numbers and CONTROL_REGISTER bit fields for the ITM, listed out of address order:
 * TRACE_PRIVILEGE_REGISTER at 0x390 comes after 0x3a0.
 */
package com.belbelio.debug.dtsl.components;

public class ITMRegisters
{
	public static final int ITM_SPR_0 = 0x000;
	
	public static final int TRACE_ENABLE_REGISTER = 0x380;
	public static final int TRACE_TRIGGER_REGISTER = 0x388;
	public static final int CONTROL_REGISTER = 0x3a0;
	public static final int TRACE_PRIVILEGE_REGISTER = 0x390;
	public static final int SYNC_CONTROL_REGISTER = 0x3a4;
	
	public static final int CONTROL_REGISTER_ITMBusy = 0x00800000;
	/**
	 * TraceID is seven bits wide, so write it as (id << 16) & CONTROL_REGISTER_TraceID_MASK; an id
	 * of 0x12 becomes 0x00120000.
	 */
	public static final int CONTROL_REGISTER_TraceID_MASK = 0x007f0000;
	public static final int CONTROL_REGISTER_TraceID_SHIFT = 16;
	public static final int CONTROL_REGISTER_TSPrescale_SHIFT = 8;
	/**
	 * The prescale constants are already shifted; (ctrl & MASK) >> 8 turns
	 * CONTROL_REGISTER_TSPrescale_16 into 2.
	 */
	public static final int CONTROL_REGISTER_TSPrescale_MASK = 0x00000300;
	public static final int CONTROL_REGISTER_TSPrescale_64 = 0x00000300;
	public static final int CONTROL_REGISTER_TSPrescale_16 = 0x00000200;
	public static final int CONTROL_REGISTER_TSPrescale_4 = 0x00000100;
	public static final int CONTROL_REGISTER_TSPrescale_1 = 0x00000000;
	public static final int CONTROL_REGISTER_DWTEn = 0x00000008;
	public static final int CONTROL_REGISTER_SYNCEn = 0x00000004;
	public static final int CONTROL_REGISTER_TSSEn = 0x00000002;
	public static final int CONTROL_REGISTER_ITMEn = 0x00000001;
	
	/**
	 * Only the low twelve bits hold the sync value.
	 */
	public static final int SYNC_CONTROL_REGISTER_SYNC_MASK = 0x00000fff;
	
	public static final int ITM_LAR = 0x3EC;
	public static final int ITM_LSR = 0x3ED;
}
