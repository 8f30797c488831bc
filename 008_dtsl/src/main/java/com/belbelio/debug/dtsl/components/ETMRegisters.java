/*
 * Adds ETM-only control-register fields, register numbers and value/mask register banks to the
 * inherited ETM/PTM definitions; flags are ORed in or tested, and multi-bit fields are compared
 * after ANDing with their MASK.
 */
package com.belbelio.debug.dtsl.components;

/**
 * ETM Register definitions
 */
public class ETMRegisters extends ETMPTMCommonRegisters
{
  /**
   * The port width is split across bit 21 and bits 4-6, so compare (cr & ETMCR_PORTWIDTH_MASK)
   * against a width constant; ETMCR_PORTWIDTH_4 is zero and would otherwise match any value.
   */
  public static final int ETMCR_PORTWIDTH_MASK = 0x00200070;  
  public static final int ETMCR_PORTWIDTH_1 = 0x00200000;
  public static final int ETMCR_PORTWIDTH_2 = 0x00200010;
  public static final int ETMCR_PORTWIDTH_4 = 0x00000000;
  public static final int ETMCR_PORTWIDTH_8 = 0x00000010;
  public static final int ETMCR_PORTWIDTH_16 = 0x00000020;
  public static final int ETMCR_PORTWIDTH_24 = 0x00000030;
  public static final int ETMCR_PORTWIDTH_32 = 0x00000040;
  public static final int ETMCR_PORTWIDTH_48 = 0x00000050;
  public static final int ETMCR_PORTWIDTH_64 = 0x00000060;

  public static final int ETMCR_MONITOR_CPRT = 0x00000002;
  public static final int ETMCR_DATA_ACCESS_MASK = 0x0000000C;
  public static final int ETMCR_DATA_ACCESS_NONE = 0x00000000;
  public static final int ETMCR_DATA_ACCESS_DATA = 0x00000004;
  public static final int ETMCR_DATA_ACCESS_ADDR = 0x00000008;
  public static final int ETMCR_DATA_ACCESS_DATA_ADDR = 0x0000000c;

  public static final int ETMCR_PORT_SELECT = 0x00000800;
  public static final int ETMCR_HALF_RATE_CLK = 0x00002000;
  /**
   * ETMCR_PORT_MODE_1_1 has the same bit pattern as ETMCR_HALF_RATE_CLK. The V1 mask below covers
   * only bits 16-17 of this wider mask, for the normal, muxed and demuxed encodings.
   */
  public static final int ETMCR_PORT_MODE_MASK =    0x00032000;
  public static final int ETMCR_PORT_MODE_2_1 =    0x00010000;
  public static final int ETMCR_PORT_MODE_1_1 =    0x00002000;
  public static final int ETMCR_PORT_MODE_1_3 =    0x00012000;
  public static final int ETMCR_PORT_MODE_1_2 =    0x00022000;
  public static final int ETMCR_PORT_MODE_1_4 =    0x00032000;

  public static final int ETMCR_PORT_MODE_V1_MASK =      0x00030000;
  public static final int ETMCR_PORT_MODE_NORMAL =    0x00000000;
  public static final int ETMCR_PORT_MODE_MUXED =     0x00010000;
  public static final int ETMCR_PORT_MODE_DEMUXED = 0x00020000;

  public static final int ETMCR_SUPPRESS_DATA = 0x00040000;
  public static final int ETMCR_FILTER_CPRT	=  0x00080000;
  public static final int ETMCR_DATA_ONLY = 0x00100000;

  public static final int ETMASICCR = 0x003;
  /**
   * Redeclares the inherited ETMTECR2 with the same value, 0x007, so either class resolves it to
   * the same register.
   */
  public static final int ETMTECR2 = 0x007;

  public static final int ETMFFRR = 0x00A;

  public static final int ETMVDEVR = 0x00C;

  public static final int ETMVDCR1 = 0x00D;
  public static final int ETMVDCR2 = 0x00E;

  public static final int ETMVDCR3 = 0x00F;
  public static final int ETMVDCR3_EXCLUDE_ONLY = 0x00010000;

  /**
   * The value bank uses 0x030 to 0x03F and the mask bank 0x040 to 0x04F, with index n at BASE + n.
   */
  public static final int ETMDCVR_BASE = 0x030;
  public static final int ETMDCVR_COUNT = 16;

  public static final int ETMDCMR_BASE = 0x040;
  public static final int ETMDCMR_COUNT = 16;
  
  public static final int ETMVMIDCVR = 0x081;
  
  public static final int ETMIDR2 = 0x082;
  public static final int ETMIDR_ALTERNATIVE_BRANCH_ENCODING = 0x00100000;
}
