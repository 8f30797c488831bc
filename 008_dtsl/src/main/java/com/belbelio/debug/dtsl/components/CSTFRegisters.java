package com.belbelio.debug.dtsl.components;

/**
 * Values match the IDs in CSFunnel.CSFunnelRegisters.
 */
public class CSTFRegisters {

	/**
	 * Funnel control register
	 */
	public static final int FUNNEL_CONTROL = 0x0;
	
	/**
	 * Priority control register
	 */
	public final static int PRIORITY_CONTROL = 0x1;
}
