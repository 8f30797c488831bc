/*
 * Holds one translation-table mapping in final fields set only by the constructor: the address of
 * the entry describing it, the virtual and physical addresses it links, and its size in bytes.
 */
package com.belbelio.debug.core.interfaces.memory.mmu;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

public class TranslationTablePage {

    private final long sizeInBytes;
    private final IAddress physicalAddress;
    private final IAddress virtualAddress;
    private final IAddress entryAddress;

    /**
     * Arguments arrive as entry, virtual, physical, then size, which is not the order the getters
     * or toString use.
     */
    public TranslationTablePage(IAddress entryAddress, IAddress virtualAddress, IAddress physicalAddress, long sizeInBytes) {
        this.virtualAddress = virtualAddress;
        this.physicalAddress = physicalAddress;
        this.sizeInBytes = sizeInBytes;
        this.entryAddress = entryAddress;
    }

    public long getSizeInBytes() { return sizeInBytes; }

    public IAddress getPhysicalAddress() {
        return physicalAddress;
    }

    public IAddress getVirtualAddress() {
        return virtualAddress;
    }

    public IAddress getEntryAddress() {
        return entryAddress;
    }

    @Override
    public String toString() {
        // The text gives the virtual, physical and entry addresses but leaves the size out.
        return new StringBuilder()
            .append("Virtual: ")
            .append(virtualAddress)
            .append(" - Physical: ")
            .append(physicalAddress)
            .append(" - Entry: ")
            .append(entryAddress)
            .toString();
    }
}
