/*
 * Holds one abbreviation entry: its code, DWARF tag and children flag are fixed at construction,
 * while the attribute list starts empty and stays mutable for callers to fill.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.info;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfAttribute;

import java.util.ArrayList;
import java.util.List;

public final class Abbreviation
{
    public final int tag;
    public final int code;
    public final short hasChildren;
    public final List<DwarfAttribute> attributes;

    /**
     * @param code      abbreviation code
     * @param tag       tag for entry
     * @param children  children for entry
     */
    Abbreviation(int code, int tag, short children)
    {
        this.code = code;
        this.tag = tag;
        hasChildren = children;
        attributes = new ArrayList<>();
    }

    @Override
    public String toString()
    {
        // The tag is shown in hex, so tag 17 prints as "tag=0x11".
        return "code=" + code + ",tag=0x" + Long.toHexString(tag) + ",children=" + hasChildren + ",attributes=" + attributes;  //$NON-NLS-1$//$NON-NLS-2$
    }
}
