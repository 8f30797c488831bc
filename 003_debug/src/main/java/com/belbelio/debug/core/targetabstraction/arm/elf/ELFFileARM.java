/*
 * Named integer constants for ARM-specific ELF fields: e_flags bits, an OS ABI value, section,
 * program-header and dynamic tag types, program-header flags, and relocation type codes. The
 * interface holds constants only; its fields are implicitly public, static and final, so each is a
 * compile-time constant usable as a switch label. Values from different groups coincide
 * (0x70000001 is a section type, a program-header type and a dynamic tag at once), so each
 * constant must be compared only with the header field of its own group.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf;

/**
 * Classes can name these as ELFFileARM.NAME, or by bare name if they implement the interface.
 */
public interface ELFFileARM
{

   /* ARM specific processor flags */
   public final static int EF_ARM_EABIMASK     = 0xFF000000; /* EABI version mask */
   /**
    * The EABI version fills the top byte kept by EF_ARM_EABIMASK: flags 0x05800000 masked give
    * 0x05000000, and an unsigned shift right by 24 yields 5. Because the mask is a negative int, a
    * signed shift would give -1 for a top byte of 0xFF. BE8 is bit 23, just below that byte, and
    * is tested alone with (flags & EF_ARM_BE8) != 0.
    */
   public final static int EF_ARM_BE8          = 0x00800000; /* File contains BE-8 code */

   /**
    * These low flags are one bit each and can be combined: 0x14 means sorted symbols with mapping
    * symbols first. Bit 0 (0x1) has no name here.
    */
   public final static int EF_ARM_HASENTRY     = 0x2; /* File always contains entry point */
   public final static int EF_ARM_SYMSARESORTED = 0x04;
   public final static int EF_ARM_DYNSYMSUSESEGIDX = 0x08;
   public final static int EF_ARM_MAPSYMSFIRST = 0x10;



   /**
    * 64 is 0x40; it is compared with the OS ABI byte of the ELF identification, not with e_flags.
    */
   public final static int ELFOSABI_ARM_AEBI = 64;


   /*
    * ARM Specific Section Header Type Codes
    */

   public final static int SHT_ARM_EXIDX         = 0x70000001;    /* C++ exception handling table index */
   /**
    * Section types take the first three values above 0x70000000, the start of the ELF
    * processor-specific range.
    */
   public final static int SHT_ARM_PREEMPTMAP    = 0x70000002;    /* Pre-empted shared lib. section to preempting shared lib.
                                                                     * symbol lookup map
                                                                     */
   public final static int SHT_ARM_ATTRIBUTES    = 0x70000003;    /* Special section for storing information on conformance */

   /*
    * ARM Specific Program Header Types and flags
    */

   public final static int PT_ARM_ARCHEXT      = 0x70000000;    /* platform architecture compatibility information */
   public final static int PT_ARM_EXIDX        = 0x70000001;    /* exception unwind tables */
   /**
    * Both names hold one value, so only one of them can be a case label in the same switch, since
    * duplicate labels do not compile.
    */
   public final static int PT_ARM_UNWIND       = PT_ARM_EXIDX;  /** same as PT_ARM_EXIDX */
   /* Flags for the architecture extension format */
   public final static int PT_ARM_ARCHEXT_FMTMSK   = 0xff000000;   /* instruction set architecture format field */
   /**
    * An architecture-extension word 0x004D000A masks to profile 0x004D0000, which is
    * PT_ARM_ARCHEXT_PROF_MC.
    */
   public final static int PT_ARM_ARCHEXT_PROFMSK  = 0x00ff0000;   /* processor profile field */
   /**
    * The same word masks to architecture 0x0A, which is PT_ARM_ARCHEXT_ARCHv7. Bits 8 to 15 fall
    * under none of the three masks.
    */
   public final static int PT_ARM_ARCHEXT_ARCHMSK  = 0x000000ff;   /* architecture field */

   /**
    * As this format is zero, a word with a clear top byte has it; test (word &
    * PT_ARM_ARCHEXT_FMTMSK) == PT_ARM_ARCHEXT_FMT_OS.
    */
   public final static int PT_ARM_ARCHEXT_FMT_OS   = 0x00000000;   /* ISA "data" is a string containing one or more
                                             * "os" name strings, each NUL-terminated
                                             */

   public final static int PT_ARM_ARCHEXT_PROF_NONE = 0x00000000;     /* for processors don't really care about profile*/
   /**
    * Profile values already sit in bits 16 to 23, so compare them with the masked word directly,
    * without shifting.
    */
   public final static int PT_ARM_ARCHEXT_PROF_ARM  = 0x00410000;     /* 'A' - for ARMv7-A and above processors */
   public final static int PT_ARM_ARCHEXT_PROF_RT   = 0x00520000;     /* 'R' - for ARMv7-R and above processors */
   public final static int PT_ARM_ARCHEXT_PROF_MC   = 0x004D0000;     /* 'M' - for ARMv7-M and above processors */

   /**
    * Architecture codes run from zero (unknown) to 0x0A in steps of one and are compared after
    * masking with PT_ARM_ARCHEXT_ARCHMSK.
    */
   public final static int PT_ARM_ARCHEXT_ARCH_UNKN = 0x00000000;     /*Unknown architecture*/
   public final static int PT_ARM_ARCHEXT_ARCHv4  = 0x00000001;      /*ARMv4      */
   public final static int PT_ARM_ARCHEXT_ARCHv4T  = 0x00000002;      /*ARMv4T     */
   public final static int PT_ARM_ARCHEXT_ARCHv5T  = 0x00000003;      /*ARMv5T     */
   public final static int PT_ARM_ARCHEXT_ARCHv5TE = 0x00000004 ;     /*ARMv5TE    */
   public final static int PT_ARM_ARCHEXT_ARCHv5TEJ = 0x00000005;
   public final static int PT_ARM_ARCHEXT_ARCHv6    = 0x00000006;     /*ARMv6      */
   public final static int PT_ARM_ARCHEXT_ARCHv6KZ  = 0x00000007;     /*ARMv6KZ    */
   public final static int PT_ARM_ARCHEXT_ARCHv6TZ  = 0x00000008;     /*ARMv6TZ    */
   public final static int PT_ARM_ARCHEXT_ARCHv6K   = 0x00000009;     /*ARMv6K     */
   /**
    * 0x0A is the highest code here; a larger masked value matches none of these constants.
    */
   public final static int PT_ARM_ARCHEXT_ARCHv7    = 0x0000000A;     /*ARMv7      */

   /*
    * ARM Specific Program Header Flags
    * These flags can appear in any LOAD sections attributes.
    */

   public final static int PF_ARM_SB           = 0x10000000;    /* section is accessed relative to SB, offset is a 10-bit *
                                             * immediate operand
                                             */
   public final static int PF_ARM_PI           = 0x20000000;    /* section is position independent */
   /**
    * These flags take bits 28 to 31, one bit each, leaving the low bits for the standard read,
    * write and execute flags. PF_ARM_ENTRY is the int sign bit, so its int value is negative and
    * sign-extends if widened to long.
    */
   public final static int PF_ARM_ABS          = 0x40000000;    /* When specified, the 'offset' within the section describes the
                                             * address the section is corresponds to in the final linked image
                                             */
   public final static int PF_ARM_ENTRY        = 0x80000000;    /* When applied to a CODE section indicates that this is a valid
                                             * entry point can be used as a destination of the BLX instruction
                                             */



   // Dynamic Tags
   public final static int DT_ARM_RESERVED1    = 0x70000000;    /* reserved for future use by ARM */
   /**
    * Dynamic tags share the 0x70000000 range: DT_ARM_RESERVED1 has the same value as
    * PT_ARM_ARCHEXT, and DT_ARM_SYMTABSZ the same as SHT_ARM_EXIDX.
    */
   public final static int DT_ARM_SYMTABSZ     = 0x70000001;    /* give size of ARM specific symbol table section */
   public final static int DT_ARM_PREEMPTMAP   = 0x70000002;    /* address of symbol lookup map section */
   /**
    * It continues the tag sequence at 0x70000003, the same value as SHT_ARM_ATTRIBUTES.
    */
   public final static int DW_ARM_RESERVED2    = 0x70000003;



   // Relocation types
   public final static int R_ARM_NONE          = 0x00000000;
   /**
    * Relocation codes start at zero with R_ARM_NONE and rise by one per name with no gap up to
    * 0x82, so each value equals its place in the list; R_ARM_THM_CALL, the eleventh, is 10.
    */
   public final static int R_ARM_PC24          = 0x00000001;
   public final static int R_ARM_ABS32         = 0x00000002;
   public final static int R_ARM_REL32         = 0x00000003;
   public final static int R_ARM_LDR_PC_G0     = 0x00000004;
   public final static int R_ARM_ABS16         = 0x00000005;
   public final static int R_ARM_ABS12         = 0x00000006;
   public final static int R_ARM_THM_ABS5      = 0x00000007;
   public final static int R_ARM_ABS8          = 0x00000008;
   public final static int R_ARM_SBREL32       = 0x00000009;
   public final static int R_ARM_THM_CALL      = 0x0000000A;
   public final static int R_ARM_THM_PC8       = 0x0000000B;
   public final static int R_ARM_BREL_ADJ      = 0x0000000C;
   public final static int R_ARM_TLS_DESC      = 0x0000000D;
   public final static int R_ARM_THM_SWI8      = 0x0000000E;
   public final static int R_ARM_XPC25         = 0x0000000F;
   public final static int R_ARM_THM_XPC22     = 0x00000010;
   public final static int R_ARM_TLS_DTPMOD32  = 0x00000011;
   public final static int R_ARM_TLS_DTPOFF32  = 0x00000012;
   public final static int R_ARM_TLS_DPOFF32   = 0x00000013;
   public final static int R_ARM_COPY          = 0x00000014;
   public final static int R_ARM_GLOB_DAT      = 0x00000015;
   public final static int R_ARM_JUMP_SLOT     = 0x00000016;
   public final static int R_ARM_RELATIVE      = 0x00000017;
   public final static int R_ARM_GOTOFF32      = 0x00000018;
   public final static int R_ARM_BASE_PREL     = 0x00000019;
   public final static int R_ARM_GOT_BREL      = 0x0000001A;

   /**
    * Blank lines only group the names; codes carry on from 0x1A to 0x1B without a break.
    */
   public final static int R_ARM_PLT32         = 0x0000001B;
   public final static int R_ARM_CALL          = 0x0000001C;
   public final static int R_ARM_JUMP24        = 0x0000001D;
   public final static int R_ARM_THM_JUMP24    = 0x0000001E;
   public final static int R_ARM_BASE_ABS      = 0x0000001F;

   public final static int R_ARM_ALU_PCREL_7_0 = 0x00000020;
   public final static int R_ARM_ALU_PCREL_15_8 = 0x00000021;
   public final static int R_ARM_ALU_PCREL_23_15 = 0x00000022;
   public final static int R_ARM_LDR_SBREL_11_0_NC = 0x00000023;
   public final static int R_ARM_ALU_SBREL_19_12_NC = 0x00000024;
   public final static int R_ARM_ALU_SBREL_27_20_CK = 0x00000025;

   public final static int R_ARM_TARGET1       = 0x00000026;
   public final static int R_ARM_SBREL31       = 0x00000027;
   public final static int R_ARM_V4BX          = 0x00000028;
   public final static int R_ARM_TARGET2       = 0x00000029;

   public final static int R_ARM_PREL31        = 0x0000002A;
   public final static int R_ARM_MOVW_ABS_NC   = 0x0000002B;
   public final static int R_ARM_MOVT_ABS      = 0x0000002C;
   public final static int R_ARM_MOVW_PREL_NC  = 0x0000002D;
   public final static int R_ARM__MOVT_PREL    = 0x0000002E;

   public final static int R_ARM_THM_MOVW_ABS_NC = 0x0000002F;
   public final static int R_ARM_THM_MOVT_ABS  = 0x00000030;
   public final static int R_ARM_THM_MOVW_PREL_NC = 0x00000031;
   public final static int R_ARM_THM_MOVT_PREL = 0x00000032;
   public final static int R_ARM_THM_JUMP19    = 0x00000033;
   public final static int R_ARM_THM_JUMP6     = 0x00000034;
   public final static int R_ARM_THM_ALU_PREL_11_0 = 0x00000035;
   public final static int R_ARM_THM_C12       = 0x00000036;

   public final static int R_ARM_ABS32_NOI     = 0x00000037;
   public final static int R_ARM_REL32_NOI     = 0x00000038;

   /**
    * From 0x39 to 0x53 the codes mostly come in G0, G1, G2 order, so R_ARM_LDC_SB_G2 minus
    * R_ARM_LDC_SB_G0 is 2.
    */
   public final static int R_ARM_ALU_PC_G0_NC  = 0x00000039;
   public final static int R_ARM_ALU_PC_G0     = 0x0000003A;
   public final static int R_ARM_ALU_PC_G1_NC  = 0x0000003B;
   public final static int R_ARM_ALU_PC_G1     = 0x0000003C;
   public final static int R_ARM_ALU_PC_G2     = 0x0000003D;
   public final static int R_ARM_LDR_PC_G1     = 0x0000003E;
   public final static int R_ARM_LDR_PC_G2     = 0x0000003F;
   public final static int R_ARM_LDRS_PC_G0    = 0x00000040;
   public final static int R_ARM_LDRS_PC_G1    = 0x00000041;
   public final static int R_ARM_LDRS_PC_G2    = 0x00000042;
   public final static int R_ARM_LDC_PC_G0     = 0x00000043;
   public final static int R_ARM_LDC_PC_G1     = 0x00000044;
   public final static int R_ARM_LDC_PC_G2     = 0x00000045;
   public final static int R_ARM_ALU_SB_G0_NC  = 0x00000046;
   public final static int R_ARM_ALU_SB_G0     = 0x00000047;
   public final static int R_ARM_ALU_SB_G1_NC  = 0x00000048;
   public final static int R_ARM_ALU_SB_G1     = 0x00000049;
   public final static int R_ARM_ALU_SB_G2     = 0x0000004A;
   public final static int R_ARM_LDR_SB_G0     = 0x0000004B;
   public final static int R_ARM_LDR_SB_G1     = 0x0000004C;
   public final static int R_ARM_LDR_SB_G2     = 0x0000004D;
   public final static int R_ARM_LDRS_SB_G0    = 0x0000004E;
   public final static int R_ARM_LDRS_SB_G1    = 0x0000004F;
   public final static int R_ARM_LDRS_SB_G2    = 0x00000050;
   public final static int R_ARM_LDC_SB_G0     = 0x00000051;
   public final static int R_ARM_LDC_SB_G1     = 0x00000052;
   public final static int R_ARM_LDC_SB_G2     = 0x00000053;
   public final static int R_ARM_MOVW_BREL_NC  = 0x00000054;
   public final static int R_ARM_MOVT_BREL     = 0x00000055;
   public final static int R_ARM_MOVW_BREL     = 0x00000056;
   public final static int R_ARM_THM_MOVW_BREL_NC = 0x00000057;
   public final static int R_ARM_THM_MOVT_BREL = 0x00000058;
   public final static int R_ARM_THM_MOVW_BREL = 0x00000059;
   /**
    * The TLS descriptor codes run 0x5A to 0x5D, before the GOT-related codes that begin at 0x5E.
    */
   public final static int R_ARM_TLS_GOTDESC   = 0x0000005A;
   public final static int R_ARM_TLS_CALL      = 0x0000005B;
   public final static int R_ARM_TLS_DESCSEQ   = 0x0000005C;
   public final static int R_ARM_THM_TLS_CALL  = 0x0000005D;



   /**
    * Numbering goes on from 0x5D to 0x5E across the gap.
    */
   public final static int R_ARM_PLT32_ABS     = 0x0000005E;
   public final static int R_ARM_GOT_ABS       = 0x0000005F;
   public final static int R_ARM_GOT_PREL      = 0x00000060;
   public final static int R_ARM_GOT_BREL12    = 0x00000061;
   public final static int R_ARM_GOTOFF12      = 0x00000062;

   public final static int R_ARM_GOTRELAX      = 0x00000063;

   /**
    * The two GNU codes are adjacent, 0x64 and 0x65.
    */
   public final static int R_ARM_GNU_VTENTRY   = 0x00000064;
   public final static int R_ARM_GNU_VTINHERIT = 0x00000065;

   public final static int R_ARM_THM_JUMP11    = 0x00000066;
   public final static int R_ARM_THM_JUMP8     = 0x00000067;


   // TLS relocations
   public final static int R_ARM_TLS_GD32      = 0x00000068;
   /**
    * This TLS group fills 0x68 to 0x6F, eight codes ending just below the private range.
    */
   public final static int R_ARM_TLS_LDM32     = 0x00000069;
   public final static int R_ARM_TLS_LDO32     = 0x0000006A;
   public final static int R_ARM_TLS_IE32      = 0x0000006B;
   public final static int R_ARM_TLS_LE32      = 0x0000006C;
   public final static int R_ARM_LDO12         = 0x0000006D;
   public final static int R_ARM_LE12          = 0x0000006E;
   public final static int R_ARM_IE12GP        = 0x0000006F;





   // Private relocation codes
   public final static int R_ARM_PRIVATE_0     = 0x00000070;
   /**
    * Sixteen private codes fill 0x70 to 0x7F, and R_ARM_PRIVATE_n equals 0x70 + n:
    * R_ARM_PRIVATE_10 is 0x7A.
    */
   public final static int R_ARM_PRIVATE_1     = 0x00000071;
   public final static int R_ARM_PRIVATE_2     = 0x00000072;
   public final static int R_ARM_PRIVATE_3     = 0x00000073;
   public final static int R_ARM_PRIVATE_4     = 0x00000074;
   public final static int R_ARM_PRIVATE_5     = 0x00000075;
   public final static int R_ARM_PRIVATE_6     = 0x00000076;
   public final static int R_ARM_PRIVATE_7     = 0x00000077;
   public final static int R_ARM_PRIVATE_8     = 0x00000078;
   public final static int R_ARM_PRIVATE_9     = 0x00000079;
   public final static int R_ARM_PRIVATE_10    = 0x0000007A;
   public final static int R_ARM_PRIVATE_11    = 0x0000007B;
   public final static int R_ARM_PRIVATE_12    = 0x0000007C;
   public final static int R_ARM_PRIVATE_13    = 0x0000007D;
   public final static int R_ARM_PRIVATE_14    = 0x0000007E;
   public final static int R_ARM_PRIVATE_15    = 0x0000007F;



   /**
    * This code follows the private range directly at 0x80.
    */
   public final static int R_ARM_ME_TOO        = 0x00000080;

   /**
    * 0x82 is the highest relocation code named here; any larger code read from a file matches no
    * constant.
    */
   public final static int R_ARM_THM_TLS_DESCSEQ16 = 0x00000081;
   public final static int R_ARM_THM_TLS_DESCSEQ32 = 0x00000082;

}
