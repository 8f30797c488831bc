package com.belbelio.debug.core.imagereader.nelf.dwarf.values;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Base class used to store a value from DWARF
 */
abstract public class DwarfValue
{
    /**
     * Associated attribute
     */
    private DwarfAttribute attribute;


    /**
     * Constructor
     * @param attribute - associated attribute
     */
    public DwarfValue(DwarfAttribute attribute)
    {
        // getName, getForm and toString all dereference the attribute, so it must not be null.
        this.attribute = attribute;
    }

    /**
     * @return the DWARF attribute
     */
    public DwarfAttribute getAttribute()
    {
       return attribute;
    }

    /**
     * @return the attribute name
     */
    public int getName()
    {
        return attribute.getName();
    }

    /**
     * @return the attribute form
     */
    public int getForm()
    {
        return attribute.getForm();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Every subclass toString starts with this text, then appends "=" and its own value.
        return attribute.toString();
    }

    /**
     * Reveals if stored value is relocatable address.
     * @return value pointing to memory
     */
    public boolean isAddress()
    {
        // Each getter below has a neutral default of false, 0 or null. Subclasses override it
        // together with the matching isX method. A default 0 or false looks the same as a real
        // zero or false, so test isX first.
        return false;
    }

    /**
     * @return relocatable address stored in DWARF
     */
    public IAddress getAddress()
    {
        return null;
    }

    /**
     * Reveals if stored value is raw block of bytes.
     * @return value pointing to block
     */
    public boolean isBlock()
    {
        return false;
    }

    /**
     * @return raw block of byte stored in DWARF
     */
    public DwarfBuffer getBlock()
    {
        return null;
    }

    /**
     * Reveals if stored value is constant.
     * @return value pointing to constant
     */
    public boolean isConstant()
    {
        return false;
    }

    /**
     * @return constant stored in DWARF
     */
    public long getConstant()
    {
        // Returns 0 both for a value that is not a constant and for a constant that really is
        // zero.
        return 0;
    }

    /**
     * @return constant stored in DWARF, converted to int
     */
    public int getConstantInt()
    {
        return 0;
    }

    /**
     * Reveals if stored value is DWARF procedure.
     * @return value pointing to DWARF procedure
     */
    public boolean isExpression()
    {
        return false;
    }

    /**
     * @return raw block of byte containing DWARF procedure
     */
    public DwarfBuffer getExpression()
    {
        return null;
    }

    /**
     * Reveals if stored value is a flag.
     * @return value pointing a boolean flag
     */
    public boolean isFlag()
    {
        return false;
    }

    /**
     * @return flag stored in DWARF
     */
    public boolean getFlag()
    {
        return false;
    }

    /**
     * Reveals if stored value use the LinePtr encoding.
     * @return value pointing to line data
     */
    public boolean isLinePtr()
    {
        // The four pointer getters default to 0, which is also a plausible offset. Check the
        // matching isX method before using the result.
        return false;
    }

    /**
     * @return relocatable address as LineOffset encoding
     */
    public int getLinePtr()
    {
        return 0;
    }

    /**
     * Reveals if stored value use the LocListPtr encoding.
     * @return value pointing to a location list
     */
    public boolean isLocListPtr()
    {
        return false;
    }

    /**
     * @return location list encoding
     */
    public int getLocListPtr()
    {
        return 0;
    }

    /**
     * Reveals if stored value use the MacPtr encoding.
     * @return value pointing to macro data
     */
    public boolean isMacPtr()
    {
        return false;
    }

    /**
     * @return macro data encoding
     */
    public int getMacPtr()
    {
        return 0;
    }

    /**
     * Reveals if stored value use the RangeListPtr encoding.
     * @return value pointing to a range list
     */
    public boolean isRangeListPtr()
    {
        return false;
    }

    /**
     * @return range list encoding
     */
    public int getRangeListPtr()
    {
        return 0;
    }

    /**
     * Reveals if stored value is a die reference.
     * @return value pointing to another DIE
     */
    public boolean isReference()
    {
        return false;
    }

    /**
     * @return DIE reference stored in DWARF
     */
    public int getReference()
    {
        return 0;
    }

    /**
     * Reveals if stored value is string.
     * @return value pointing to a string
     */
    public boolean isString()
    {
        // A value holding a string has to override both methods, otherwise getString yields null.
        return false;
    }

    /**
     * @return string stored in DWARF
     */
    public String getString()
    {
        return null;
    }

    /**
     * Reveals if stored value is signed.
     * @return {@code true} if if constant is signed
     */
    public boolean isSigned()
    {
        // Reports false unless a subclass overrides it. It only has meaning alongside isConstant.
        return false;
    }

    /**
     * Reveals if stored value is signature
     * @return {@code true} if value contains signature
     */
    public boolean isSignature()
    {
        return false;
    }

    /**
     * @return signature stored in DWARF
     */
    public long getSignature()
    {
        // Returns 0 here, the same as a real signature of zero, so check isSignature first.
        return 0;
    }
}
