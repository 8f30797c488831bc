/*
 * Adds to the descriptor contract the mapped region's size in bytes and its physical and virtual
 * addresses.
 */
package com.belbelio.debug.core.interfaces.memory.mmu.translationtables;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * A page descriptor.
 */
public interface IPageDescriptor extends IDescriptor {

    long getSizeInBytes();
    IAddress getPhysicalAddress();
    IAddress getVirtualAddress();

}
