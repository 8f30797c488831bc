/*
 * Wraps another memory access and, before each read, asks the connection's memory manager to cache
 * the 1024-byte aligned block holding the start address for a while, then delegates the read.
 * Writes go straight to the wrapped access, and data byte order comes from the connection's memory
 * context.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.engine.memory.BaseMemoryAccess;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Memory access that caches a range around the requested location before reading
 */
public class CachingMemoryAccess extends BaseMemoryAccess implements IMemoryAccess {

    protected final IConnection connection;
    /**
     * Does the actual reads and writes; the caching step only prepares the memory manager before
     * it is called.
     */
    private final IMemoryAccess ma;

    public CachingMemoryAccess(IConnection connection, IMemoryAccess ma) {
        super(connection);
        this.ma = ma;
        this.connection = connection;
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth, boolean useImageIfAvailable) throws DebugException {
        // Pre-populate the Cache
        // (Expect this to be sufficiently large that additional accesses will be "in page" hits)
        IMemoryManager manager = connection.getMemoryContext().getMemoryManager();

        // round down to nearest 1K - page size
        long linear = address.getAddress() & ~1023L;

        // Masking clears the low ten bits, so a read at 0x1234 caches from 0x1000, built in the
        // same address space as the requested address.
        IAddress cachePageAddr = address.getAddressSpace().createAddress(linear);
        // Only the block holding the start is requested: a 16-byte read at 0x13F8 runs to 0x1407,
        // past the block end at 0x13FF.
        IAddressRange cacheRange = AddressRangeFactory.getAddressRange(cachePageAddr, 1024L);
        manager.cacheRangeTemporarily(cacheRange);

        // The range request above comes before this read, so the wrapped access reads with the
        // block already requested.
        return ma.readMemory(execContext, address, size, accessWidth, useImageIfAvailable);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, IWriteMemoryListener listener) throws DebugException, MemoryException {
        ma.writeMemory(execContext, address, data, accessWidth, listener);
    }

    @Override
    protected boolean isBigEndian(IExecutionContext execContext, IAddress address) throws DebugException {
        // Looked up for each context and address, so byte order can differ between regions.
        return connection.getMemoryContext().getMemoryByteOrder(execContext, address).isBigEndianData();
    }

}
