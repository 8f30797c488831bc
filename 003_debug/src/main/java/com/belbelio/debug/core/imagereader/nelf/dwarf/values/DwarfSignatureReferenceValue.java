package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;

/**
 * Represents a DWARF value refering to a type
 */
public class DwarfSignatureReferenceValue extends DwarfValue
{
    /**
     * Kept as a full long with no narrowing, unlike DwarfReferenceValue. isReference stays false,
     * so callers must use isSignature to find this value.
     */
    final private long signature;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param signature - type signature
     */
    public DwarfSignatureReferenceValue(DwarfAttribute attribute, long signature )
    {
        super(attribute);
        this.signature = signature;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isSignature()
     */
    @Override
    public boolean isSignature()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getSignature()
     */
    @Override
    public long getSignature()
    {
        return signature;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        // Printed in decimal, so a signature with the top bit set shows as a negative number.
        value.append( "=" ).append( signature );
        return value.toString();
    }

}
