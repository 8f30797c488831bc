/*
 * Holds a DWARF expression as a DwarfBuffer of bytes and answers only isExpression/getExpression.
 * isBlock stays false, so code that asks for a block gets null from getBlock even though the bytes
 * are present.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;

/**
 * Specialized value for expressions
 */
public class DwarfExpressionValue extends DwarfValue
{
    final private DwarfBuffer expression;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param expression - DWARF expression
     */
    public DwarfExpressionValue(DwarfAttribute attribute, DwarfBuffer expression )
    {
        super(attribute);
        // The reference is stored directly, and getExpression returns that same instance to every
        // caller.
        this.expression = expression;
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
        return expression;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        // Appends the buffer's own toString after "=", as the block values do.
        value.append( "=" ).append( expression );
        return value.toString();
    }

}
