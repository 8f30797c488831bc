package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;

/**
 * Represents a DWARF value that has a block full of bytes and an expression to interpret it.
 */
public class DwarfBlockAndExpressionValue extends DwarfValue
{
    /**
     * One buffer serves both views. getBlock and getExpression return the same object, not two
     * copies.
     */
    final private DwarfBuffer block;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param block - data block
     */
    public DwarfBlockAndExpressionValue(DwarfAttribute attribute, DwarfBuffer block )
    {
        super(attribute);
        this.block = block;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isBlock()
     */
    @Override
    public boolean isBlock()
    {
        // Both isBlock and isExpression are true here. DwarfBlockValue and DwarfExpressionValue
        // each answer true to only one of them.
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getBlock()
     */
    @Override
    public DwarfBuffer getBlock()
    {
        return block;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isExpression()
     */
    @Override
    public boolean isExpression()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getExpression()
     */
    @Override
    public DwarfBuffer getExpression()
    {
        // Same instance as getBlock, so anything done through one accessor is seen through the
        // other.
        return block;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        value.append( "=" ).append( block );
        return value.toString();
    }
}
