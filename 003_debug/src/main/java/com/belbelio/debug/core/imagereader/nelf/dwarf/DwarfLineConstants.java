/*
 * Names the standard and extended line program opcodes as int constants in a class that cannot be
 * instantiated.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

/**
 * Standard (DW_LNS) and extended (DW_LNE) opcodes of the DWARF line number program.
 */
public final class DwarfLineConstants
{
    public static final int DW_LNS_COPY = 1;
    public static final int DW_LNS_ADVANCE_PC = 2;
    public static final int DW_LNS_ADVANCE_LINE = 3;
    public static final int DW_LNS_SET_FILE = 4;
    public static final int DW_LNS_SET_COLUMN = 5;
    public static final int DW_LNS_NEGATE_STMT = 6;
    public static final int DW_LNS_SET_BASIC_BLOCK = 7;
    public static final int DW_LNS_CONST_ADD_PC = 8;
    public static final int DW_LNS_FIXED_ADVANCE_PC = 9;
    public static final int DW_LNS_SET_PROLOGUE_END = 10;
    public static final int DW_LNS_SET_EPILOGUE_BEGIN = 11;
    public static final int DW_LNS_SET_ISA = 12;

    /**
     * Extended opcodes reuse the values 1 to 4; in the line program they follow a zero byte and a
     * length, which tells them apart from standard opcodes.
     */
    public static final int DW_LNE_END_SEQUENCE = 1;
    public static final int DW_LNE_SET_ADDRESS = 2;
    public static final int DW_LNE_DEFINE_FILE = 3;
    public static final int DW_LNE_SET_DISCRIMINATOR = 4;

    private DwarfLineConstants()
    {
    }
}
