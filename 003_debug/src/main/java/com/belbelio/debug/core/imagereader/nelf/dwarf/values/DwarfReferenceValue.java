/*
 * Holds a reference to another DIE taken from a DWARF attribute, narrowed to an int, and answers
 * isReference/getReference. getReference returns the stored number as is and does not look up the
 * DIE it points at.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.util.HexNumberHelper;

/**
 * Specialized value for references
 */
public class DwarfReferenceValue extends DwarfValue
{
    final private int reference;


    /**
     * Initializing constructor
     * @param attribute - associated attribute
     * @param reference - DIE reference
     */
    public DwarfReferenceValue(DwarfAttribute attribute, long reference )
    {
        super(attribute);
        // The long is narrowed here, so only its low 32 bits survive: 0x100000010 is kept as 0x10.
        this.reference = (int)reference;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#isReference()
     */
    @Override
    public boolean isReference()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#getReference()
     */
    @Override
    public int getReference()
    {
        return reference;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder value = new StringBuilder(super.toString());
        // Printed in hex through HexNumberHelper, using the int that was already narrowed.
        value.append( "=" ).append( HexNumberHelper.toHexString(reference) );
        return value.toString();
    }

}
