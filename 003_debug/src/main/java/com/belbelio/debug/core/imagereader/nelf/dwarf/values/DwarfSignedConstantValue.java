/*
 * Stores a signed DWARF constant as a long and answers isConstant and isSigned with true. That
 * lets callers tell it from DwarfConstantValue, which holds its value the same way but reports
 * isSigned as false. getConstant returns the full long, and getConstantInt narrows it.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;

/**
 * Specialized value for constants
 */
public class DwarfSignedConstantValue extends DwarfValue
{
    private final long constant;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param constant - DWARF value
     */
    public DwarfSignedConstantValue(DwarfAttribute attribute, long constant )
    {
        super(attribute);
        this.constant = constant;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getConstant()
     */
    @Override
    public long getConstant()
    {
        return constant;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getConstantInt()
     */
    @Override
    public int getConstantInt()
    {
        // The cast keeps the low 32 bits, so -1 stays -1 but 2147483648 (0x80000000) turns into
        // -2147483648.
        return (int)constant;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isConstant()
     */
    @Override
    public boolean isConstant()
    {
        return true;
    }


    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isSigned()
     */
    @Override
    public boolean isSigned()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder( super.toString() );
        // Appended as a plain decimal long, so a negative value shows with its sign, for example
        // "=-8", where DwarfConstantValue prints hex.
        builder.append( "=" ).append(constant);
        return builder.toString();
    }

}
