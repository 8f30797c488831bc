package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.registers.IRegisterName;

/**
 * Provides mapping of architectural register names to DWARF reg numbers
 */
public interface IArchtitecturalDwarfRegisterNameProvider
{
    /**
     * Maps a DWARF register number to the architecture's register name.
     */
    public IRegisterName lookupName(long dwarfRegNumber);

    /**
     * Inverse of lookupName: gives the DWARF number for a register name.
     */
    public long lookupRegisterNum(IRegisterName archRegisterName);
}
