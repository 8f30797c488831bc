package com.belbelio.debug.core.imagereader.nelf.dwarf;

/**
 * DWARF 4 location expression operations beyond those of {@link DwarfConstants}.
 */
public final class DwarfOpCode
{
    /** The value on the stack is the object's value, not its address. */
    public static final int DW_OP_stack_value = 0x9f;

    private DwarfOpCode()
    {
    }
}
