/*
 * Holds one DWARF Frame Description Entry: the offset of the common information entry it belongs
 * to, the address range it covers, its own call frame instructions and the nameProvider given at
 * construction. DwarfStackFrameDecoder hands it, with the matching CIE, to
 * DwarfStackFrameEvaluator.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

public class DwarfFrameDescriptionEntry
{

    /**
     * Kept as an int, but getCIEPointer widens it to long.
     */
    private final int CIEPointer;

    private final DwarfBuffer instructions;

    private IAddressRange range;
    
    private IArchtitecturalDwarfRegisterNameProvider nameProvider;
    /**
     * constructor
     *
     * @param CIEPointer
     * @param range
     * @param instructions
     * @param nameProvider
     */
    public DwarfFrameDescriptionEntry(int CIEPointer, IAddressRange range,
            DwarfBuffer instructions, IArchtitecturalDwarfRegisterNameProvider nameProvider)
    {
        this.CIEPointer = CIEPointer;
        this.range = range;
        this.instructions = instructions;
        this.nameProvider = nameProvider;
    }

    public long getCIEPointer()
    {
        return this.CIEPointer;
    }


    /**
     * Gets the initial location.
     *
     * @return
     */
    public IAddress getInitialLocation()
    {
        // The initial location is not stored on its own but taken from the start of the range, so
        // the range must be non-null for this call.
        return range.getStart();
    }

    /**
     * Gets the address range.
     *
     * @return
     */
    public IAddressRange getAddressRange()
    {
        return range;
    }

    /**
     * Gets the instructions.
     *
     * @return
     */
    public DwarfBuffer getInstructions()
    {
        return this.instructions;
    }
    
    /**
     * @return IArchtitecturalDwarfRegisterNameProvider
     */
    public IArchtitecturalDwarfRegisterNameProvider getArchRegNameProvider()
    {
        return this.nameProvider;
    }

    /**
     * Prints only the range, so it also needs a non-null range.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("FDE[ range=");
        buffer.append(range.toString());
        buffer.append(" ]");
        return buffer.toString();
    }

}
