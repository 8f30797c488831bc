package com.belbelio.debug.service.memorymap;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.IDebugServiceProvider;

import java.util.List;

/**
 * The memory map service.
 */
public interface IMemoryMapService extends IDebugServiceProvider {

    /**
     * Add a memory map entry for the given memory region.
     * @param entry The entry
     * @throws DebugException
     */
    void add(MemoryMapEntry entry) throws DebugException;

    /**
     * Delete the memory map entry.
     * @param entry The entry
     * @throws DebugException
     */
    void delete(MemoryMapEntry entry) throws DebugException;

    /**
     * Disable the memory map entry.
     * @param entry The entry
     * @throws DebugException
     */
    void disable(MemoryMapEntry entry) throws DebugException;

    /**
     * Enable the memory map entry.
     * @param entry The entry
     * @throws DebugException
     */
    void enable(MemoryMapEntry entry) throws DebugException;

    /**
     * Get the list of memory map entries.
     * @return The entries
     * @throws DebugException
     */
    List<MemoryMapEntry> list() throws DebugException;
}
