/*
 * Wraps the raw byte block of a DWARF attribute as a DwarfBuffer and answers only the block
 * queries of DwarfValue. isExpression stays false here, unlike DwarfBlockAndExpressionValue, which
 * returns one buffer from both getBlock and getExpression.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;

/**
 * Specialized value for blocks
 */
public class DwarfBlockValue extends DwarfValue
{
    final private DwarfBuffer block;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param block - data block
     */
    public DwarfBlockValue(DwarfAttribute attribute, DwarfBuffer block )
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
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        // The buffer is appended through its own toString, so the printed form depends on
        // DwarfBuffer.
        value.append( "=" ).append( block );
        return value.toString();
    }

}
