/*
 * Holds register numbers and bit-field constants shared by ETM and PTM, plus eventValue, which
 * packs two resources and an operator into one event word. Single-bit flags are ORed into or
 * tested against a register value, while multi-bit fields come as a MASK and SHIFT pair read as
 * (value & MASK) >> SHIFT. Banked registers come as a _BASE number and a _COUNT, so entry n is
 * BASE + n for n below COUNT. ETMRegisters extends this class with its own definitions.
 */
package com.belbelio.debug.dtsl.components;

/**
 * Register definitions common to both ETM and PTM.
 */
public class ETMPTMCommonRegisters
{
  public static final int ETMCR = 0x000;
  public static final int ETMCR_POWER_DOWN = 0x00000001;

  public static final int ETMCR_STALL_PROCESSOR = 0x00000080;
  public static final int ETMCR_BRANCH_OUTPUT = 0x00000100;
  public static final int ETMCR_DEBUG_REQ_CTRL = 0x00000200;
  public static final int ETMCR_PROGRAMMING = 0x00000400;
  public static final int ETMCR_CYCLE_ACCURATE = 0x00001000;
  /**
   * The context ID field is two bits wide: (cr & ETMCR_CONTEXT_ID_MASK) >> 14 yields 0 for NONE, 1
   * for _8, 2 for _16 and 3 for _32. The _8, _16 and _32 constants are already shifted, so clear
   * the mask and then OR one of them in directly.
   */
  public static final int ETMCR_CONTEXT_ID_MASK = 0x0000c000;
  public static final int ETMCR_CONTEXT_ID_SHIFT = 14;
  public static final int ETMCR_CONTEXT_ID_NONE = 0;
  public static final int ETMCR_CONTEXT_ID_8 = 0x00004000;
  public static final int ETMCR_CONTEXT_ID_16 = 0x00008000;
  public static final int ETMCR_CONTEXT_ID_32 = 0x0000c000;
  public static final int ETMCR_TIMESTAMP_ENABLE = 0x10000000;
  public static final int ETMCR_VMID_TRACE_ENABLE = 0x40000000;

  public static final int ETMCCR = 0x001;
  public static final int ETMCCR_START_STOP_PRESENT = 0x04000000;
  /**
   * The protocol version occupies bits 28 to 30; for example, 0x30000000 masked and shifted right
   * by 28 gives 3.
   */
  public static final int ETMCCR_PROTOCOL_VERSION_MASK = 0x70000000;
  public static final int ETMCCR_PROTOCOL_VERSION_SHIFT = 28;
  /**
   * The counter count is three bits (0 to 7), read as (ccr & 0x0000E000) >> 13, so 0x4000 gives 2;
   * the comparator count below uses a shift of 0 and keeps the low four bits as they are.
   */
  public static final int ETMCCR_NUM_COUNTERS_MASK = 0x0000E000;
  public static final int ETMCCR_NUM_COUNTERS_SHIFT = 13;
  public static final int ETMCCR_NUM_COMPARATORS_MASK = 0x0000000f;
  public static final int ETMCCR_NUM_COMPARATORS_SHIFT = 0;

  public static final int ETMTRIGGER = 0x002;
  public static final int ETMSR = 0x004;
  public static final int ETMSR_PROGRAMMING = 0x00000002;

  public static final int ETMSCR = 0x005;
  public static final int ETMTSSCR = 0x006;

  public static final int ETMTECR2 = 0x007;

  public static final int ETMTEEVR = 0x008;

  public static final int ETMTECR1 = 0x009;
  public static final int ETMTECR1_START_STOP_ENABLE = 0x02000000;
  public static final int ETMTECR1_INCLUDE_EXCLUDE = 0x01000000;

  public static final int ETMFFLR = 0x00B;

  /**
   * Entries run from 0x010 to 0x01F in this bank and from 0x020 to 0x02F in the next, index n
   * being BASE + n with n below its COUNT.
   */
  public static final int ETMACVR_BASE = 0x010;
  public static final int ETMACVR_COUNT = 16;
  public static final int ETMACTR_BASE = 0x020;
  public static final int ETMACTR_COUNT = 16;

  /**
   * The four counter banks sit back to back at 0x050, 0x054, 0x058 and 0x05C with four entries
   * each, so ETMCNTRLDVR_BASE + 4 would land on ETMCNTENR_BASE.
   */
  public static final int ETMCNTRLDVR_BASE = 0x050;
  public static final int ETMCNTRLDVR_COUNT = 4;
  public static final int ETMCNTENR_BASE = 0x054;
  public static final int ETMCNTENR_COUNT = 4;
  public static final int ETMCNTRLDEVR_BASE = 0x058;
  public static final int ETMCNTRLDEVR_COUNT = 4;
  public static final int ETMCNTVR_BASE = 0x05C;
  public static final int ETMCNTVR_COUNT = 4;

  /**
   * The six registers 0x060 to 0x065 can be reached either as ETMSQabEVR_BASE + n or through the
   * individual names below, which give the same numbers.
   */
  public static final int ETMSQabEVR_BASE = 0x060;
  public static final int ETMSQabEVR_COUNT = 6;
  
  public static final int ETMSQ12EVR = 0x060;  
  public static final int ETMSQ21EVR = 0x061;
  public static final int ETMSQ23EVR = 0x062;
  public static final int ETMSQ31EVR = 0x063;
  public static final int ETMSQ32EVR = 0x064;
  public static final int ETMSQ13EVR = 0x065;

  public static final int ETMSQR  = 0x067;
  public static final int ETMEXTOUTEVR_BASE = 0x068;
  public static final int ETMEXTOUTEVR_COUNT = 4;

  /**
   * The three entries take 0x06C to 0x06E, which leaves 0x06F for ETMCIDCMR.
   */
  public static final int ETMCIDCVR_BASE = 0x06C;
  public static final int ETMCIDCVR_COUNT = 3;
  public static final int ETMCIDCMR = 0x06F;

  public static final int ETMSYNCFR = 0x078;

  public static final int ETMIDR = 0x079;
  public static final int ETMIDR_32BIT_THUMB = 0x00040000;
  public static final int ETMIDR_SECURITY_EXTENSIONS = 0x00080000;
  /**
   * The version fields are nibbles: an ID value of 0x320 gives major (0x320 & 0xf00) >> 8 = 3 and
   * minor (0x320 & 0x0f0) >> 4 = 2.
   */
  public static final int ETMIDR_MAJOR_VERSION_MASK = 0xf00;
  public static final int ETMIDR_MAJOR_VERSION_SHIFT = 8;

  public static final int ETMIDR_MINOR_VERSION_MASK = 0x0f0;
  public static final int ETMIDR_MINOR_VERSION_SHIFT = 4;
  
  public static final int ETMCCER = 0x07a;
  public static final int ETMCCER_TIMESTAMPING = 0x00400000;
  public static final int ETMCCER_VIRTUALIZATION = 0x04000000;
  public static final int ETMCCER_REDUCED_FUNCTION_COUNTER = 0x08000000;
  public static final int ETMCCER_TIMESTAMP_ENCODING = 0x10000000;
  public static final int ETMCCER_TIMESTAMP_SIZE = 0x20000000;

  public static final int ETMEXTINSELR = 0x07b;
  public static final int ETMTESSEICR = 0x07c;
  public static final int ETMEIBCR = 0x07d;
  public static final int ETMTSEVR = 0x07e;
  public static final int ETMAUXCR = 0x07f;
  public static final int ETMTRACEIDR = 0x080;

  public static final int ETMOSLAR = 0x0c0;
  public static final int ETMOSLSR = 0x0c1;
  public static final int ETMOSSRR = 0x0c2;
  public static final int ETMPDSR = 0x0c5;
  
  public static final int TSSCR_STOP_OFFSET = 16;

  /**
   * Make a value for the resource selection controls.
   * @param Atype Type of first resource used in eveent.
   * @param Aindex Index of first resource used in event.
   * @param Btype Type of second resource used in eveent.
   * @param Bindex Index of second resource used in event.
   * @param op Operator combining the two resources (one of the EVENT_OP_ values).
   */
  public static int eventValue(int Atype, int Aindex, int Btype, int Bindex, int op)
  {
    // Fields are packed from bit 0 upward: Aindex in bits 0-3, Atype in 4-6, Bindex in 7-10, Btype
    // in 11-13 and op in 14-16. Each argument is masked first, so out-of-range input is truncated
    // rather than rejected; an Aindex of 0x12, for example, is stored as 2.
    return ((op & 0x07) << 14)
         | ((Btype & 0x07) << 11)
         | ((Bindex & 0x0f) << 7)
         | ((Atype & 0x07) << 4)
         | ((Aindex & 0x0f) << 0);
  }
  
  // Types of resources used as input to an event
  public static final int EVENT_RES_SINGLE_ADDRESS = 0;
  public static final int EVENT_RES_COUNTER = 4;

  // Operators combining different events/resources
  public static final int EVENT_OP_A = 0;
  public static final int EVENT_OP_NOT_A = 1;
  public static final int EVENT_OP_A_AND_B = 2;
  public static final int EVENT_OP_NOT_A_AND_B = 3;
  public static final int EVENT_OP_NOT_A_AND_NOT_B = 4;
  public static final int EVENT_OP_A_OR_B = 5;
  public static final int EVENT_OP_NOT_A_OR_B = 6;
  public static final int EVENT_OP_NOT_A_OR_NOT_B = 7;

  /**
   * Traced through eventValue, EVENT_ALWAYS is (6 << 4) | 0xf = 0x6F, and EVENT_NEVER adds op 1 at
   * bit 14 to give 0x406F. Because both come from a method call, neither is a compile-time
   * constant, so neither can be used as a switch case label.
   */
  public static final int EVENT_NEVER = eventValue(6, 0xf, 0, 0, EVENT_OP_NOT_A);
  public static final int EVENT_ALWAYS = eventValue(6, 0xf, 0, 0, EVENT_OP_A);
}
