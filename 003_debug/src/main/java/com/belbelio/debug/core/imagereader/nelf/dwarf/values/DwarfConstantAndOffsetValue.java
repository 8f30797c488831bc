package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.util.HexNumberHelper;

/**
 * Represents a DWARF value that can have more than one interpretation depending on form
 */
public class DwarfConstantAndOffsetValue extends DwarfValue
{
    /**
     * One number answers every accessor. Constant, line, location list, macro and range list
     * pointers all return it, so the caller picks the meaning from the attribute name.
     */
    final private long value;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param value - DWARF value
     */
    public DwarfConstantAndOffsetValue(DwarfAttribute attribute, long value )
    {
        super(attribute);
        this.value = value;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isConstant()
     */
    @Override
    public boolean isConstant()
    {
        // isSigned is not overridden and stays false, unlike DwarfSignedConstantValue.
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getConstant()
     */
    @Override
    public long getConstant()
    {
        return value;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getConstantInt()
     */
    @Override
    public int getConstantInt()
    {
        // The int getters keep only the low 32 bits: 0x100000010 becomes 0x10, and 0x80000000
        // becomes -2147483648. getConstant keeps the full long.
        return (int)value;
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
        // Same narrowing as getConstantInt. All four pointer getters return identical values for
        // the same stored number.
        return (int)value;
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
        return (int)value;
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
        return (int)value;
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
        return (int)value;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder( super.toString() );
        // Printed in hex, unlike DwarfSignedConstantValue, which prints decimal.
        builder.append( "=" ).append( HexNumberHelper.toHexString(value) );
        return builder.toString();
    }

}
