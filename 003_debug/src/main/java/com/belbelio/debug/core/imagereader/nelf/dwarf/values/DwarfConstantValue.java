/*
 * Stores a DWARF constant as a long and answers the constant queries of DwarfValue. isSigned keeps
 * the base false, which sets it apart from DwarfSignedConstantValue, and it reports none of the
 * pointer encodings that DwarfConstantAndOffsetValue also claims.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.util.HexNumberHelper;

/**
 * Specialized value for constants
 */
public class DwarfConstantValue extends DwarfValue
{
    final private long value;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param value - DWARF value
     */
    public DwarfConstantValue(DwarfAttribute attribute, long value )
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
        // The cast keeps only the low 32 bits, so 0x100000005 becomes 5 and 0xFFFFFFFF becomes -1.
        return (int)value;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder( super.toString() );
        // Printed in hex through HexNumberHelper, while DwarfSignedConstantValue prints decimal.
        builder.append( "=" ).append( HexNumberHelper.toHexString(value) );
        return builder.toString();
    }

}
