package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.util.HexNumberHelper;

/**
 * Represents a DWARF value that can have more than one interpretation depending on form
 */
public class DwarfSectionOffsetValue extends DwarfValue
{
    /**
     * Every pointer getter returns this same offset, so the attribute decides which section it
     * points into. isConstant stays false, which separates this class from
     * DwarfConstantAndOffsetValue, where the number is also a constant.
     */
    final private long offset;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param offset - offset to a section
     */
    public DwarfSectionOffsetValue(DwarfAttribute attribute, long offset )
    {
        super(attribute);
        this.offset = offset;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isLinePtr()
     */
    @Override
    public boolean isLinePtr()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getLinePtr()
     */
    @Override
    public int getLinePtr()
    {
        // The cast keeps the low 32 bits: offset 0x100000040 gives 0x40. The other three pointer
        // getters narrow the same way.
        return (int)offset;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isLocListPtr()
     */
    @Override
    public boolean isLocListPtr()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getLocListPtr()
     */
    @Override
    public int getLocListPtr()
    {
        return (int)offset;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isMacPtr()
     */
    @Override
    public boolean isMacPtr()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getMacPtr()
     */
    @Override
    public int getMacPtr()
    {
        return (int)offset;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isRangeListPtr()
     */
    @Override
    public boolean isRangeListPtr()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getRangeListPtr()
     */
    @Override
    public int getRangeListPtr()
    {
        return (int)offset;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder( super.toString() );
        // Printed as the full long in hex, so it can show bits the int getters drop.
        builder.append( "=" ).append( HexNumberHelper.toHexString(offset) );
        return builder.toString();
    }
}
