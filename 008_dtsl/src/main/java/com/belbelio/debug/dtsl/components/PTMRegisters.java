package com.belbelio.debug.dtsl.components;

/**
 * These are PTM-only control and ID bits and register numbers, added to the ones shared with ETM.
 */
public class PTMRegisters extends ETMPTMCommonRegisters
{
	/** When set, the return stack is enabled */
	public static final int	ETMCR_RETURN_STACK_ENABLE				= 0x20000000;
	/** DMBs and DSBs are waypoints */
	public static final int ETMCCER_DMB_AND_DSB_ARE_WAYPOINTS		= 0x1000000;
	
	/** Virtual Context ID Comparator Value Registers */
	public static final int ETMVMIDCVR								= 0x90;
	/** Programming Dependency Control Register. */
    public static final int ETMPDCR									= 0xC4;


}
