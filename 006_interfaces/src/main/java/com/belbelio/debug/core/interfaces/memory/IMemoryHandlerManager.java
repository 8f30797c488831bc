package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;

import java.util.List;

/**
 * Keeps the target memory accessors registered for each address range and operation.
 */
public interface IMemoryHandlerManager
{
    /**
     * The memory operation an accessor serves.
     */
    enum MemoryOp
    {
        READ,
        WRITE
    }

    /**
     * @param range an address range
     * @param op the operation
     * @return the handlers that cover the range, in address order
     * @throws DebugException if the handlers cannot be found
     */
    List<IMemoryHandler> getHandlers(IAddressRange range, MemoryOp op) throws DebugException;

    /**
     * Registers an accessor for a range.
     *
     * @param range the range
     * @param targetMemAccess the accessor
     * @param op the operation
     * @return the identifier of the registration
     */
    int addHandler(IAddressRange range, ITargetMemoryAccess targetMemAccess, MemoryOp op);

    /**
     * Registers an accessor for a range of an image.
     *
     * @param range the range
     * @param targetMemAccess the accessor
     * @param imageSymbol the image
     * @param op the operation
     * @return the identifier of the registration
     */
    int addHandler(IAddressRange range, ITargetMemoryAccess targetMemAccess, IImageSymbol imageSymbol, MemoryOp op);

    /**
     * Removes the accessors registered for an image.
     *
     * @param imageSymbol the image
     */
    void removeHandler(IImageSymbol imageSymbol);

    /**
     * Removes all accessors.
     */
    void clearHandlers();

    /**
     * Drops the cached ranges.
     */
    void deleteCacheRanges();

    /**
     * Flushes all caches.
     *
     * @return the number of caches flushed
     */
    int flushAllCachedRegions();
}
