/*
 * Mutable unit header; offsetInSection adds seekAdjustment to an in-unit offset, so 0x10 with
 * adjustment 0x100 gives 0x110.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.info;

public final class UnitHeader
{
    public int startOffset;
    public int seekAdjustment;
    public short addressSizeInBytes;
    public int version;

    public int offsetInSection(int inUnitOffset)
    {
        return seekAdjustment + inUnitOffset;
    }
}
