package com.belbelio.debug.core.interfaces.memory.mmu.translationtables;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

import java.util.List;

/**
 * A table descriptor.
 * <p>The table descriptor can be used to represent either First Level Translation Table or First, Second and Third Level Translation Table.</p>
 */
public interface ITableDescriptor extends IDescriptor {

    /**
     * Children are typed as IDescriptor, so both page and table descriptors can be added and the
     * tree can nest. Check the type before casting.
     */
    void addDescriptor(IDescriptor descriptor);
    List<IDescriptor> getDescriptors();

    IAddress getTableBaseAddress();

    /**
     * @return Does the Table has Non Secure bit. (eg Can differentiate it from Second Level Translation Table)
     */
    boolean hasNSTable();
    /**
     * @return The Value of the Non Secure Table bit.
     */
    long getNSTable();


}
