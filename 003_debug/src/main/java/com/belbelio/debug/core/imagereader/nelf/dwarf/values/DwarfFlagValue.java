package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;

/**
 * Specialized value for flags
 */
public class DwarfFlagValue extends DwarfValue
{
    /**
     * The base class getFlag also returns false, so check isFlag to tell a false flag from a value
     * that holds no flag at all.
     */
    final private boolean flag;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param flag - DWARF flag
     */
    public DwarfFlagValue(DwarfAttribute attribute, boolean flag )
    {
        super(attribute);
        this.flag = flag;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isFlag()
     */
    @Override
    public boolean isFlag()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getFlag()
     */
    @Override
    public boolean getFlag()
    {
        return flag;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder flag = new StringBuilder(super.toString());
        // The local builder shadows the field, so this.flag is needed to print the stored boolean.
        flag.append( "=" ).append( this.flag );
        return flag.toString();
    }

}
