package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Linux specific type holding information about a link map entry.
 * See documentation in link.h
 */
public class LinkMap {
    final String name;
    final IAddress baseAddress;
    final IAddress dynamicSectionAddress;
    final IAddress nextAddress;
    final IAddress previousAddress;

    /**
     * Reads the five pointer-sized words of a link.h link_map entry: l_addr, l_name, l_ld, l_next,
     * l_prev. A 64-bit address selects 64-bit reads; any other size selects 32-bit reads.
     */
    public LinkMap(final IConnection connection, final IExecutionContext context, final IAddress address)
            throws DebugException {

        IAddressFactory addFactory = connection.getAddressFactory();
        IMemoryAccess memoryAccess = connection.getDataMemoryAccess();
        IAddressSpace addressSpace = address.getAddressSpace();

        long[] data;
        if (address.getSizeInBits() == 64) {
            data = memoryAccess.readMemory64(context, address, 5);
        } else {
            data = memoryAccess.readMemory32(context, address, 5);
        }

        // load base address of the library
        baseAddress = addFactory.createAddress(addressSpace, data[0]);
        // points to the library path name
        IAddress nameAddress = addFactory.createAddress(addressSpace, data[1]);
        // address of the library's dynamic section
        dynamicSectionAddress = addFactory.createAddress(addressSpace, data[2]);
        // next and previous entries in the link map list
        nextAddress = addFactory.createAddress(addressSpace, data[3]);
        previousAddress = addFactory.createAddress(addressSpace, data[4]);

        // name is a null terminated char*
        name = memoryAccess.readNullTermString(context, nameAddress);

    }

    public IAddress getBaseAddress() {
        return baseAddress;
    }

    public String getName() {
        return name;
    }

    public IAddress getNextAddress() {
        return nextAddress;
    }

    public IAddress getPreviousAddress() {
        return previousAddress;
    }

    public IAddress getDynamicSectionAddress() {
        return dynamicSectionAddress;
    }

}
