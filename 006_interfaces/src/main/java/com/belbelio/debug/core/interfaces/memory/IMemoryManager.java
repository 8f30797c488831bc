package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.util.TupleList;

import java.util.List;

/**
 * The memory map of a connection: numbered regions with their properties, and the accessors and
 * caches that serve them.
 */
public interface IMemoryManager
{
    /**
     * @return the manager of the accessors
     * @throws DebugException if it is not available
     */
    IMemoryHandlerManager getHandlerManager() throws DebugException;

    /**
     * @param regionNumber a region number
     * @return true if a user region has this number
     */
    boolean regionExists(int regionNumber);

    /**
     * Creates a region that the debugger made, served by the given accessor.
     *
     * @param range the range
     * @param regionProperties the properties
     * @param tma the accessor
     * @throws DebugException if the region cannot be created
     */
    void createAutoRegion(IAddressRange range, MemoryTableProperties regionProperties, ITargetMemoryAccess tma) throws DebugException;

    /**
     * Creates a user region.
     *
     * @param range the range
     * @param regionProperties the properties
     * @return the number of the region
     * @throws DebugException if the region cannot be created
     */
    int createRegion(IAddressRange range, MemoryTableProperties regionProperties) throws DebugException;

    /**
     * @param regionNumber the number of the region to delete
     * @throws DebugException if the region cannot be deleted
     */
    void deleteRegion(int regionNumber) throws DebugException;

    /**
     * @param regionNumber the number of the region to disable
     * @throws PropertyException if the region has no such property
     * @throws DebugException if the region cannot be disabled
     */
    void disableRegion(int regionNumber) throws PropertyException, DebugException;

    /**
     * @param regionNumber the number of the region to enable
     * @throws PropertyException if the region has no such property
     * @throws DebugException if the region cannot be enabled
     */
    void enableRegion(int regionNumber) throws PropertyException, DebugException;

    /**
     * Goes back to the regions that the debugger made.
     */
    void reset();

    /**
     * Removes the regions whose properties hold all the given properties.
     *
     * @param properties the properties to match
     * @throws DebugException if the regions cannot be removed
     */
    void remove(MemoryTableProperties properties) throws DebugException;

    /**
     * @param useCache whether memory is cached
     */
    void setUseCache(boolean useCache);

    /**
     * @return true if memory is cached
     */
    boolean useCache();

    /**
     * Deletes the regions of images.
     *
     * @return the number of regions deleted
     * @throws DebugException if the regions cannot be deleted
     */
    int deleteImageRegions() throws DebugException;

    /**
     * @param address an address
     * @return the properties at the address
     * @throws DebugException if they cannot be found
     */
    MemoryTableProperties getProperties(IAddress address) throws DebugException;

    /**
     * @param range an address range
     * @return the properties of the parts of the range
     * @throws DebugException if they cannot be found
     */
    List<MemoryTableProperties> getProperties(IAddressRange range) throws DebugException;

    /**
     * @return the visible regions with their numbers
     * @throws DebugException if they cannot be listed
     */
    TupleList<Integer, MemoryTableProperties> listVisibleEntries() throws DebugException;

    /**
     * @return true if no memory map is defined
     * @throws DebugException if it cannot be found out
     */
    boolean isNoMemoryMapDefined() throws DebugException;

    /**
     * Caches a range until the temporary caches are deleted.
     *
     * @param range the range
     * @throws DebugException if the range cannot be cached
     */
    void cacheRangeTemporarily(IAddressRange range) throws DebugException;

    /**
     * Flushes all caches.
     *
     * @return the number of caches flushed
     */
    int flushAllCachedRegions();

    /**
     * Deletes the temporary caches.
     *
     * @throws DebugException if they cannot be deleted
     */
    void deleteTemporaryCachedRegions() throws DebugException;
}
