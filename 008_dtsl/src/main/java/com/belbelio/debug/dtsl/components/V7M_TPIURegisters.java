package com.belbelio.debug.dtsl.components;

/**
 * Register indices of the v7-M TPIU.
 */
public class V7M_TPIURegisters {

    //  --- Public constants ---

    public static final int   SSPSR        =       0 ; //Supported parallel port size register
    /**
     * These are register indices, not byte offsets. FFCR (0xC1) matches TraceFormatter.FFCR.
     */
    public static final int   CSPSR        =       1 ; //Current parallel port size register
    public static final int   SPPR         =   0x3C ; //Selected pin protocol register
    public static final int   CODR         =       4 ;
    
    public static final int   FFCR         = 0xC1 ; //Formatter and Flush Control Register

}
