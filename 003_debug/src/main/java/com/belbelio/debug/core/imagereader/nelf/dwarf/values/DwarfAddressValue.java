/*
 * Holds an address read for a DWARF attribute and answers the isAddress/getAddress pair of
 * DwarfValue, so callers test isAddress before calling getAddress; every other query keeps the
 * base default of false, zero or null.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Specialized value for addresses
 */
public class DwarfAddressValue extends DwarfValue
{
    /**
     * Kept as passed in with no null check, so a null comes back unchanged from getAddress and
     * prints as "null" in toString.
     */
    final private IAddress address;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param address - address value
     */
    public DwarfAddressValue(DwarfAttribute attribute, IAddress address )
    {
        super(attribute);
        this.address = address;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isAddress()
     */
    @Override
    public boolean isAddress()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getAddress()
     */
    @Override
    public IAddress getAddress()
    {
        return address;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        // Produces the base text of the attribute, then "=", then the address's own toString.
        value.append( "=" ).append( address );
        return value.toString();
    }

}
