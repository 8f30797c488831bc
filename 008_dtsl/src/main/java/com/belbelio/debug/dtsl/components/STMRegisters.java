/*
 * Holds constants only: register offsets, and for selected registers either a SHIFT/MASK pair or a
 * single-bit flag per field. A field is read as (reg & MASK) >>> SHIFT and written by shifting the
 * value into place and masking it. Offsets are plain ints from 0x0 to 0x3ff. The STMIDBLK groups
 * repeat one layout at bases 0x40 apart, and the STMHW_ and STMDMA_ values are offsets within such
 * a block. Several names share a value, so one register can be reached under more than one name.
 */
package com.belbelio.debug.dtsl.components;

/**
 * List of known STM registers and their offsets plus lsb
 * details for some bitfields which may be masked in and out.
 */
public class STMRegisters
{

    /**
     * STMSTIMR0 sits at offset 0, far below the control registers, which start at 0x280 with the
     * lowest identification block.
     */
    public static final int STMSTIMR0 = 0x0;
    /**
     * STMDMASTARTR through STMDMACTLR equal 0x300 plus STMDMA_TransferStart..STMDMA_Control (1 to
     * 4), and STMDMAIDR (0x33F) equals STMIDBLK1_ID, so the DMA registers share the 0x300 block
     * base.
     */
    public static final int STMDMASTARTR = 0x301;
    public static final int STMDMASTOPR = 0x302;
    public static final int STMDMASTATR = 0x303;
    public static final int STMDMACTLR = 0x304;
    public static final int STMDMAIDR = 0x33F;
    /**
     * Stimulus port registers start at 0x380, directly after identification block 0 ends at 0x37f.
     */
    public static final int STMSPER = 0x380;
    public static final int STMSPTER = 0x388;
    public static final int STMPRIVMASKR = 0x390;
    public static final int STMSPSCR = 0x398;
    /**
     * SHIFT gives the field's least significant bit, and MASK covers the field already in place.
     * For PORTSEL, (value & 0xfff00000) >>> 20 yields a 12-bit port select, 0..4095. Use >>>
     * because the mask sets bit 31, and >> would sign-extend it into a negative result.
     */
    public static final int STMSPSCR_PORTSEL_SHIFT = 20;
    public static final int STMSPSCR_PORTSEL_MASK = 0xfff00000;
    public static final int STMSPSCR_PORTCTRL_SHIFT = 0;
    public static final int STMSPSCR_PORTCTRL_MASK = 0x00000003;
    public static final int STMSPMSCR = 0x399;
    /**
     * MASTSEL spans bits 15..31 (17 bits) and likewise needs an unsigned shift; MASTCTRL is bit 0
     * alone.
     */
    public static final int STMSPSCR_MASTSEL_SHIFT = 15;
    public static final int STMSPSCR_MASTSEL_MASK = 0xffff8000;
    public static final int STMSPSCR_MASTCTRL_SHIFT = 0;
    public static final int STMSPSCR_MASTCTRL_MASK = 0x00000001;
    public static final int STMSPOVERRIDER = 0x39a;
    public static final int STMSPMOVERRIDER = 0x39b;
    public static final int STMSPTRIGCSR = 0x39c;
    public static final int STMTCSR = 0x3a0;
    /**
     * The STMTCSR flags are single-bit masks with no shift constant: test one with (value & flag)
     * != 0 and set it with |.
     */
    public static final int STMTCSR_EN = 0x00000001;
    public static final int STMTCSR_TSEN = 0x00000002;
    public static final int STMTCSR_SYNCEN = 0x00000004;
    public static final int STMTCSR_HWTEN = 0x00000008;
    public static final int STMTCSR_SWOEN = 0x00000010;
    public static final int STMTCSR_COMPEN = 0x00000020;
    /**
     * TSPRESCALE occupies bits 8..9. The NONE, D4, D16 and D64 codes below are already shifted,
     * e.g. D16 = 0x200 = 2 << 8, so OR them in after clearing the mask and never shift them again.
     */
    public static final int STMTCSR_TSPRESCALE_SHIFT = 8;
    public static final int STMTCSR_TSPRESCALE_MASK = 0x00000300;
    public static final int STMTCSR_TSPRESCALE_NONE = 0x0;
    public static final int STMTCSR_TSPRESCALE_D4 = 0x100;
    public static final int STMTCSR_TSPRESCALE_D16 = 0x200;
    public static final int STMTCSR_TSPRESCALE_D64 = 0x300;
    /**
     * Trace ID is 7 bits (16..22), range 0..127. Writing ID 0x10 gives (0x10 << 16) & 0x007f0000 =
     * 0x00100000, and the mask drops any bits above 127.
     */
    public static final int STMTCSR_TRACEID_SHIFT = 16;
    public static final int STMTCSR_TRACEID_MASK = 0x007f0000;
    public static final int STMTCSR_BUSY = 0x00800000;
    public static final int STMTSSTIMR = 0x3a1;
    public static final int STMTSFREQR = 0x3a3;
    public static final int STMSYNCR = 0x3a4;
    public static final int STMSYNCR_MODE = 0x00001000;
    /**
     * COUNT is the low 12 bits, 0..4095, directly below the MODE bit 12, so a count above 0xfff
     * would spill into MODE unless it is masked.
     */
    public static final int STMSYNCR_COUNT_SHIFT = 0;
    public static final int STMSYNCR_COUNT_MASK = 0x00000fff;
    public static final int STMAUXCR = 0x3a5;
    public static final int STMFEAT1R = 0x3a8;
    /**
     * Most STMFEAT1R fields are 2 bits wide (values 0..3). TRACEBUS (bits 10..13) and PROT (bits
     * 0..3) are 4 bits wide, and FORCETS and TSFREQ are single-bit flags.
     */
    public static final int STMFEAT1R_SWOEN_SHIFT = 22;
    public static final int STMFEAT1R_SWOEN_MASK = 0x00c00000;
    public static final int STMFEAT1R_SYNCEN_SHIFT = 20;
    public static final int STMFEAT1R_SYNCEN_MASK = 0x00300000;
    public static final int STMFEAT1R_HWTEN_SHIFT = 18;
    public static final int STMFEAT1R_HWTEN_MASK = 0x000c0000;
    public static final int STMFEAT1R_TSPRESCALE_SHIFT = 16;
    public static final int STMFEAT1R_TSPRESCALE_MASK = 0x00030000;
    public static final int STMFEAT1R_TRIGCTL_SHIFT = 14;
    public static final int STMFEAT1R_TRIGCTL_MASK = 0x0000c000;
    public static final int STMFEAT1R_TRACEBUS_SHIFT = 10;
    public static final int STMFEAT1R_TRACEBUS_MASK = 0x00003c00;
    public static final int STMFEAT1R_SYNC_SHIFT = 8;
    public static final int STMFEAT1R_SYNC_MASK = 0x00000300;
    public static final int STMFEAT1R_FORCETS = 0x00000080;
    public static final int STMFEAT1R_TSFREQ = 0x00000040;
    public static final int STMFEAT1R_TS_SHIFT = 4;
    public static final int STMFEAT1R_TS_MASK = 0x00000030;
    public static final int STMFEAT1R_PROT_SHIFT = 0;
    public static final int STMFEAT1R_PROT_MASK = 0x0000000f;
    public static final int STMFEAT2R = 0x3a9;
    /**
     * In STMFEAT2R, DSIZE is 4 bits at 12..15 and the other multi-bit fields are 2 bits;
     * SPOVERRIDE and SPER are single-bit flags.
     */
    public static final int STMFEAT2R_SPTYPE_SHIFT = 16;
    public static final int STMFEAT2R_SPTYPE_MASK = 0x00030000;
    public static final int STMFEAT2R_DSIZE_SHIFT = 12;
    public static final int STMFEAT2R_DSIZE_MASK = 0x0000f000;
    public static final int STMFEAT2R_SPTRTYPE_SHIFT = 9;
    public static final int STMFEAT2R_SPTRTYPE_MASK = 0x00000600;
    public static final int STMFEAT2R_PRIVMASK_SHIFT = 7;
    public static final int STMFEAT2R_PRIVMASK_MASK = 0x00000180;
    public static final int STMFEAT2R_SPOVERRIDE = 0x00000040;
    public static final int STMFEAT2R_SPCOMP_SHIFT = 4;
    public static final int STMFEAT2R_SPCOMP_MASK = 0x00000030;
    public static final int STMFEAT2R_SPER = 0x00000004;
    public static final int STMFEAT2R_SPTER_SHIFT = 0;
    public static final int STMFEAT2R_SPTER_MASK = 0x00000003;
    public static final int STMFEAT3R = 0x3aa;
    /**
     * STMSPFEAT1R..3R carry the same offsets as STMFEAT1R..3R (0x3a8..0x3aa), so either name
     * reaches the same register.
     */
    public static final int STMSPFEAT1R = 0x3a8;
    public static final int STMSPFEAT2R = 0x3a9;
    public static final int STMSPFEAT3R = 0x3aa;
    public static final int STMITTRIGGER = 0x3ba;
    public static final int STMITATBDATA0 = 0x3bb;
    public static final int STMITATBCTR2 = 0x3bc;
    public static final int STMITATBID = 0x3bd;
    public static final int STMITATBCTR0 = 0x3be;
    public static final int STMITCTRL = 0x3c0;
    public static final int STMCLAIMSET = 0x3e8;
    public static final int STMCLAIMCLR = 0x3e9;
    public static final int STMLAR = 0x3ec;
    public static final int STMLSR = 0x3ed;
    public static final int STMAUTHSTATUS = 0x3ee;
    public static final int STMDEVID = 0x3f2;
    /**
     * The count sits in the low 17 bits with no shift, so value & 0x1ffff reads it directly, up to
     * 131071.
     */
    public static final int STMDEVID_NUMSP_MASK = 0x0001ffff;
    public static final int STMDEVTYPE = 0x3f3;
    public static final int STMPIDR0 = 0x3f8;
    public static final int STMPIDR1 = 0x3f9;
    public static final int STMPIDR2 = 0x3fa;
    public static final int STMPIDR3 = 0x3fb;
    public static final int STMPIDR4 = 0x3f4;
    public static final int STMCIDR0 = 0x3fc;
    public static final int STMCIDR1 = 0x3fd;
    public static final int STMCIDR2 = 0x3fe;
    public static final int STMCIDR3 = 0x3ff;
    /**
     * Four identification blocks, each 0x40 wide, sit at descending bases 0x340, 0x300, 0x2c0 and
     * 0x280. Each block's EventEnable equals its base, and every member is the base plus the
     * matching STMHW_ offset, e.g. STMIDBLK2_MasterNumber = 0x2c0 + 0x3d = 0x2fd.
     */
    public static final int STMIDBLK0 = 0x340;
    public static final int STMIDBLK0_EventEnable = 0x340;
    public static final int STMIDBLK0_TriggerEnable = 0x348;
    public static final int STMIDBLK0_BankSelect = 0x358;
    public static final int STMIDBLK0_MainControl = 0x359;
    public static final int STMIDBLK0_MasterNumber = 0x37d;
    public static final int STMIDBLK0_Features1 = 0x37e;
    public static final int STMIDBLK0_ID = 0x37f;
    public static final int STMIDBLK1 = 0x300;
    public static final int STMIDBLK1_EventEnable = 0x300;
    public static final int STMIDBLK1_TriggerEnable = 0x308;
    public static final int STMIDBLK1_BankSelect = 0x318;
    public static final int STMIDBLK1_MainControl = 0x319;
    public static final int STMIDBLK1_MasterNumber = 0x33d;
    public static final int STMIDBLK1_Features1 = 0x33e;
    public static final int STMIDBLK1_ID = 0x33f;
    public static final int STMIDBLK2 = 0x2c0;
    public static final int STMIDBLK2_EventEnable = 0x2c0;
    public static final int STMIDBLK2_TriggerEnable = 0x2c8;
    public static final int STMIDBLK2_BankSelect = 0x2d8;
    public static final int STMIDBLK2_MainControl = 0x2d9;
    public static final int STMIDBLK2_MasterNumber = 0x2fd;
    public static final int STMIDBLK2_Features1 = 0x2fe;
    public static final int STMIDBLK2_ID = 0x2ff;
    public static final int STMIDBLK3 = 0x280;
    public static final int STMIDBLK3_EventEnable = 0x280;
    public static final int STMIDBLK3_TriggerEnable = 0x288;
    public static final int STMIDBLK3_BankSelect = 0x298;
    public static final int STMIDBLK3_MainControl = 0x299;
    public static final int STMIDBLK3_MasterNumber = 0x2bd;
    public static final int STMIDBLK3_Features1 = 0x2be;
    public static final int STMIDBLK3_ID = 0x2bf;
    /**
     * This ID layout is shared by all four STMIDBLKn_ID registers: three 4-bit fields in bits
     * 0..11, with CLASS lowest, then CLASSREV, then VENDSPEC.
     */
    public static final int STMIDBLK_ID_VENDSPEC_SHIFT = 8;
    public static final int STMIDBLK_ID_VENDSPEC_MASK = 0x00000f00;
    public static final int STMIDBLK_ID_CLASSREV_SHIFT = 4;
    public static final int STMIDBLK_ID_CLASSREV_MASK = 0x000000f0;
    public static final int STMIDBLK_ID_CLASS_SHIFT = 0;
    public static final int STMIDBLK_ID_CLASS_MASK = 0x0000000f;
    /**
     * These offsets are relative to an identification block base, and adding them to STMIDBLK0..3
     * reproduces each named block register. ExtMuxControl (0x1a) has no per-block constant, so its
     * absolute offset is base + 0x1a, e.g. 0x35a for block 0.
     */
    public static final int STMHW_EventEnable = 0x0;
    public static final int STMHW_TriggerEnable = 0x8;
    public static final int STMHW_BankSelect = 0x18;
    public static final int STMHW_MainControl = 0x19;
    public static final int STMHW_ExtMuxControl = 0x1a;
    public static final int STMHW_MasterNumber = 0x3d;
    public static final int STMHW_Features1 = 0x3e;
    /**
     * HEEXTMUXSIZE is 3 bits (28..30) and NUMHE is 9 bits (15..23), range 0..511. HECOMP is 2
     * bits, and HEMASTER, HEERR and HETER are single-bit flags.
     */
    public static final int STMHW_Features1_HEEXTMUXSIZE_SHIFT = 28;
    public static final int STMHW_Features1_HEEXTMUXSIZE_MASK = 0x70000000;
    public static final int STMHW_Features1_NUMHE_SHIFT = 15;
    public static final int STMHW_Features1_NUMHE_MASK = 0x00ff8000;
    public static final int STMHW_Features1_HECOMP_SHIFT = 4;
    public static final int STMHW_Features1_HECOMP_MASK = 0x00000030;
    public static final int STMHW_Features1_HEMASTER = 0x00000008;
    public static final int STMHW_Features1_HEERR = 0x00000004;
    public static final int STMHW_Features1_HETER = 0x00000001;
    /**
     * These offsets are relative to the 0x300 block, e.g. 0x300 + STMDMA_TransferStatus = 0x303 =
     * STMDMASTATR. STATUS is bit 0 of that register, and SENS is the low 4 bits of the control
     * register.
     */
    public static final int STMDMA_TransferStart = 0x1;
    public static final int STMDMA_TransferStop = 0x2;
    public static final int STMDMA_TransferStatus = 0x3;
    public static final int STMDMA_TransferStatus_STATUS = 0x00000001;
    public static final int STMDMA_Control = 0x4;
    public static final int STMDMA_Control_SENS_SHIFT = 0;
    public static final int STMDMA_Control_SENS_MASK = 0x0000000f;
    /**
     * STMHEER..STMHEIDR are alternate names for block 0: each equals an STMIDBLK0_ constant, e.g.
     * STMHEMASTR = STMIDBLK0_MasterNumber = 0x37d.
     */
    public static final int STMHEER = 0x340;
    public static final int STMHETER = 0x348;
    public static final int STMHEBSR = 0x358;
    public static final int STMHEMCR = 0x359;
    public static final int STMHEMASTR = 0x37d;
    public static final int STMHEFEAT1R = 0x37e;
    public static final int STMHEIDR = 0x37f;

}
