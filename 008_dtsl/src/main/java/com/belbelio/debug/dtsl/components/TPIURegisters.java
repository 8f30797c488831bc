package com.belbelio.debug.dtsl.components;

/**
 * TPIU bit-fields and other values.
 */
public interface TPIURegisters
{
    ///////////////////////////////////////////////////////////////////////////
    // Device register indices (32-bit word offsets).
    ///////////////////////////////////////////////////////////////////////////

    /** Supported port size register */
    static final int SPS    = 0x000;
    /** Current port size register */    
    static final int CPS    = 0x001;
    
    /** Formatter and Flush Status Register */
    static final int FFSR   = 0x0C0;
    
    /** Formatter and Flush Control Register */
    static final int FFCR   = 0x0C1;

 
    ///////////////////////////////////////////////////////////////////////////
    // FFSR register bit fields
    ///////////////////////////////////////////////////////////////////////////

    /** Flush in progress (FlInProg)*/
    static final int FFSR_FInProg   = 1 << 0;
    
    /** Formatter has stopped (FtStopped) */
    static final int FFSR_FtStopped = 1 << 1;
    
    /**Trace Capture present. Can be RAO or RAZ depending on if the RAM exists*/
    static final int FFSR_TCPresent = 1 << 2;
    
    
    /**Formatter is non-stop mode (FtNonStop)*/
    static final int FFSR_FtNonStop = 1 << 3;
    
    ///////////////////////////////////////////////////////////////////////////
    // FFCR register bit fields
    ///////////////////////////////////////////////////////////////////////////
    /** StopTrig, 
     * Stop formatter at a trigger event. Will mean formatter stops before final packet of trace is emitted*/
    static final int FFCR_StopTrig   = 1 << 13;
    
    
    /** StopFl, 
     * Stop formatting after a flush completes, means formatter would stop before last packet of trace emitted */
    static final int FFCR_StopFl     = 1 << 12;
    
    /** TrigFl,
     * Indicate a trigger on flush completion. */
    static final int FFCR_TrigFl     = 1 << 10;
    
    /** TrigEvt,
     * Whenever a trigger is observed by the formatter, TrigEvt must be inserted into the formatted trace stream.*/
    static final int FFCR_TrigEvt    = 1 << 9;
    
    
    /** TrigIn
     * Indicate a trigger trace packet.
     * Means that when the formatter receives a trigger signal, it inserts a trigger trace packet into the formatted trace stream. If this bit is 0, the
     * formatter ignores any trigger signal*/
    static final int FFCR_TrigIn    = 1 << 8;
    
    /** FOnMan 
     * Formatter on manual
     * Means when 1, a flush is generated immediately. This is a write only  mapped
     * version of FlushIn. Prevents unnecessary reads of FFSR during flush generation.*/
    static final int FFCR_FOnMan   = 1 << 6;
    
    /** FOnTrig, 
     * Formatter on trigger
     *  Controls when a flush is generated In response to a trigger signal. */
    static final int FFCR_FOnTrig = 1 <<5;
    
    /**
     * FOnFlIn (Formatter On Flush In)
     * Bit positon 4
     * Controls whether a flush is generated in response to a flush request on the FlushIn
     * signal.
     */
    static final int FFCR_FOnFlIn   = 1 << 4;
    
    /**
     * EnFCont (Continuous Formatting)
     * Bit position 1
     * Enables continuous formatting.
     * ETM data is provided continuously to the formatter. 
     */
    static final int FFCR_EnFCont = 1 << 1;
    
    /**
     * EnFTC (Formatting and Timestamp Control)
     * Bit position 0
     * Meams If the formatter is disabled, any trace source in the ATB is automatically
     * detected by the arbitration logic and shifted into a trace capture (TC) interface
     * where it is uncompressed and timestamps inserted if necessary before being
     * shifted out at the port clock rate via the trace port. */
    static final int FFCR_EnFTC = 1 << 0;
}
