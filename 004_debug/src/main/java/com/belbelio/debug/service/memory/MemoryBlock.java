/*
 * Holds one contiguous memory range together with its read and write permissions, access width,
 * the bytes read from it and any read failure. Apart from the shared byte array, instances are
 * immutable. MemoryService builds them in readMemoryBlocks and joins neighbours in mergeBlocks.
 */
package com.belbelio.debug.service.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A memory block is a range of memory with associated properties and may contain data. This class
 * provides a simple implementation. The data array is stored and returned without copying.
 *
 */
public class MemoryBlock implements IMemoryBlock {

    private final IAddressRange range;
    /**
     * Null when the range was not readable or its read failed, as MemoryService builds blocks.
     */
    private final byte[] data;
    /**
     * The failure raised while reading this range; null when the read succeeded or was never
     * attempted.
     */
    private final DebugException error;
    private final boolean readable;
    private final boolean writable;
    /**
     * The width used for the read, which may be a requested value or the region's own width.
     */
    private final int accessWidth;

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
    public MemoryBlock(IAddressRange range, byte[] data, DebugException error, boolean readable,
            boolean writable, int accessWidth) {
        super();
        this.range = range;
        this.data = data;
        this.error = error;
        this.readable = readable;
        this.writable = writable;
        this.accessWidth = accessWidth;
    }

    @Override
    public IAddressRange getAddressRange() {
        return this.range;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP")
    public byte[] getBytes() {
        return this.data;
    }

    @Override
    public DebugException getError() {
        return this.error;
    }

    @Override
    public boolean isReadable() {
        return this.readable;
    }

    @Override
    public boolean isWritable() {
        return this.writable;
    }

    @Override
    public int getAccessWidth() {
        return this.accessWidth;
    }

}
