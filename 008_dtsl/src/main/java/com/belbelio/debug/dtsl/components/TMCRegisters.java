/*
 * Holds the register word offsets, status and control bit masks, field values and scatter-gather
 * table entry encodings used by TMC code in its ETB, ETR and ETF forms. Callers such as
 * TMCETBTraceCapture pass the offsets to register reads and writes, and test status words against
 * the single-bit masks with a bitwise AND. Multi-bit fields are masked first and then compared
 * with one of the listed values.
 */
package com.belbelio.debug.dtsl.components;

/**
 * Bit-fields and other values common to TMC (ETB and ETR) devices.
 */
public class TMCRegisters {

    ///////////////////////////////////////////////////////////////////////////
    // Device register indices (32-bit word offsets).
    ///////////////////////////////////////////////////////////////////////////

    public static final int RSZ             = 0x001;
    /**
     * TMCETBTraceCapture reads this after clearing CTL when stopping, and on each poll interval
     * while capture is active; a set STS_Full bit is taken to mean the buffer has wrapped.
     */
    public static final int STS             = 0x003;
    public static final int RRD             = 0x004;
    public static final int RRP             = 0x005;
    /**
     * Starting capture writes the low 32 bits of the buffer address here, and the value read back
     * is kept as the write position in bytes.
     */
    public static final int RWP             = 0x006;
    /**
     * Loaded with the post-trigger word count, which is RAM depth times the percentage over 100,
     * with a minimum of one. After a trigger, the count left gives the trigger offset: depth 1024
     * at 25 percent loads 256, and if 56 remain then (256 - 56) * 4 = 800, so the trigger position
     * is the data available minus 800 bytes, clamped at zero.
     */
    public static final int TRG             = 0x007;
    /**
     * Writing CTL_TraceCaptEn starts capture and writing 0 stops it.
     */
    public static final int CTL             = 0x008;
    public static final int RWD             = 0x009;
    public static final int MODE            = 0x00A;
    public static final int LBUFLEVEL       = 0x00B;
    public static final int CBUFLEVEL       = 0x00C;
    public static final int BUFWM           = 0x00D;
    public static final int RRPHI           = 0x00E;
    /**
     * Written with the upper 32 bits of the buffer address only in the ETR and scatter-gather ETR
     * modes.
     */
    public static final int RWPHI           = 0x00F;
    public static final int AXCTL           = 0x044;
    public static final int DBALO           = 0x046;
    public static final int DBAHI           = 0x047;
    public static final int FFSR            = 0x0C0;
    public static final int FFCR            = 0x0C1;
    public static final int PSCR            = 0x0C2;
    public static final int DEVID           = 0x3F2;
    public static final int DEVTYPE         = 0x3F3;

    ///////////////////////////////////////////////////////////////////////////
    // STS register bit fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int STS_Full        = 1 << 0;
    public static final int STS_Triggered   = 1 << 1;
    /**
     * The status poll stops capture and reports a trigger stop only when both this bit and
     * STS_Triggered are set.
     */
    public static final int STS_TMCReady    = 1 << 2;
    public static final int STS_FtEmpty     = 1 << 3;
    public static final int STS_Empty       = 1 << 4;
    public static final int STS_MemErr      = 1 << 5;

    ///////////////////////////////////////////////////////////////////////////
    // FFSR register bit fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int FFSR_FInProg    = 1 << 0;
    public static final int FFSR_FtStopped  = 1 << 1;
    public static final int FFSR_FtNonStop  = 1 << 3;
    public static final int FFSR_FtNotPresent=1 << 4;

    ///////////////////////////////////////////////////////////////////////////
    // FFCR register bit fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int FFCR_DrainBuffer= 1 << 14;
    public static final int FFCR_StopTrig   = 1 << 13;
    public static final int FFCR_StopFl     = 1 << 12;
    public static final int FFCR_TrigFl     = 1 << 10;
    public static final int FFCR_TrigEvt    = 1 << 9;
    public static final int FFCR_TrigIn     = 1 << 8;
    public static final int FFCR_FlushMan   = 1 << 6;
    public static final int FFCR_FOnTrigEvt = 1 << 5;
    public static final int FFCR_FOnFlIn    = 1 << 4;
    public static final int FFCR_EnTI       = 1 << 1;
    public static final int FFCR_EnFt       = 1 << 0;

    ///////////////////////////////////////////////////////////////////////////
    // Mode register fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int MODE_MASK       = 3 << 0;
    /**
     * Circular buffer mode is zero, so the mode can't be tested as a flag: mask with MODE_MASK and
     * then compare.
     */
    public static final int MODE_HW_FIFO    = 2 << 0;
    public static final int MODE_SW_FIFO    = 1 << 0;
    public static final int MODE_CIRC_BUFFER= 0 << 0;

    ///////////////////////////////////////////////////////////////////////////
    // DEVID register fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int DEVID_ConfigType_Mask   = 3 << 6;
    /**
     * The config type sits in bits 6 and 7; for example, a DEVID of 0x4A masked with 0xC0 gives
     * 0x40, the ETR value.
     */
    public static final int DEVID_ConfigType_ETB    = 0 << 6;
    public static final int DEVID_ConfigType_ETR    = 1 << 6;
    public static final int DEVID_ConfigType_ETF    = 2 << 6;
    public static final int DEVID_ConfigType_ETS    = 3 << 6;

    ///////////////////////////////////////////////////////////////////////////
    // ETR Scatter-Gather LUT entry values
    ///////////////////////////////////////////////////////////////////////////

    public static final byte LUT_ENTRY_TYPE_MASK        = 3;
    /**
     * Splits a table entry: 0x80001002 gives type 2 (PAGE) from the low two bits and address
     * 0x80001000 from this mask.
     */
    public static final long LUT_ADDRESS_MASK           =0xFFFFFFF0L;
    public static final byte LUT_ENTRY_TYPE_RESERVED    = 0x0;
    public static final byte LUT_ENTRY_TYPE_LAST_PAGE   = 0x1;
    public static final byte LUT_ENTRY_TYPE_PAGE        = 0x2;
    public static final byte LUT_ENTRY_TYPE_LINK        = 0x3;

    ///////////////////////////////////////////////////////////////////////////
    // AXCTL register bit fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int AXCTL_ResetValue= 0x0;

    ///////////////////////////////////////////////////////////////////////////
    // AXCTL register bit fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int AXCTL_ScatterGather = 1 << 7;

    ///////////////////////////////////////////////////////////////////////////
    // CTL register bit fields
    ///////////////////////////////////////////////////////////////////////////

    public static final int CTL_TraceCaptEn = 1 << 0;
}
