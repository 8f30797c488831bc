package com.belbelio.debug.core.interfaces.memory.mmu.translationtables;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * A descriptor which is either a Page descriptor or a Table Descriptor.
 */
public interface IDescriptor {

    enum TableDescriptorKind {
        V7_LONG,
        V7_SHORT
    }

    IAddress getAddress();
    Long getValue();
    IDescriptor getParent();

    /**
     * This is boxed, unlike getLookupLevel. Assigning a null result to an int throws
     * NullPointerException.
     */
    Integer getTableLevel();
    int getLookupLevel();
    ITranslationTable getRootTable();

    TableDescriptorKind getTableDescriptorKind();

}
