package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

/**
 * Location list element description
 * A single DWARF location list entry: an address range, given by a base address
 * and an offset, and the buffer of location expression opcodes that apply within it.
 */
public class DwarfLocationListEntry {

    private IAddress base;
    private long offset;
    private DwarfBuffer buffer;
    
    /**
     * Create an entry
     * @param base the base address value
     * @param offset the offset from the base that defines the range
     * @param buffer the buffer of instructions 
     */
    public DwarfLocationListEntry(IAddress base, long offset, DwarfBuffer buffer) {
        
        // Rejected here, so getBuffer never returns null.
        if (buffer == null) throw new IllegalArgumentException("buffer must be non-null for location list entries");
        
        this.base = base;
        this.offset = offset;
        this.buffer = buffer;
    }
    
    /**
     * @return the address range represented by this entry in the range list
     * @throws AddressFormatException if the range cannot be created
     */
    public IAddressRange getRange() throws AddressFormatException {
        // The range is rebuilt from base and offset on every call and may throw if they cannot
        // form one.
        return AddressRangeFactory.getAddressRange(base, offset);
    }

    /**
     * @return buffer the buffer of instructions for this entry
     */
    public DwarfBuffer getBuffer() {
        return buffer;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        try {
            // Address errors are turned into text here, so toString itself never throws
            // AddressFormatException.
            return String.format("[0x%s : 0x%s]", getRange().getStart(), getRange().getEnd());
        } catch (AddressFormatException e) {
            return "Error creating toString() " + e.getFormattedMessage().getEnglishValue();
        }
    }
    
}
