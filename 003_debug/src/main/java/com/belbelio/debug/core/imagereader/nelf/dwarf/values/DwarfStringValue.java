package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;

/**
 * Specialized value for strings
 */
public class DwarfStringValue extends DwarfValue
{
    final private String string;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param string - DWARF string
     */
    public DwarfStringValue(DwarfAttribute attribute, String string )
    {
        super(attribute);
        this.string = string;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isString()
     */
    @Override
    public boolean isString()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getString()
     */
    @Override
    public String getString()
    {
        return string;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        value.append( "=" ).append( string );
        return value.toString();
    }

}
