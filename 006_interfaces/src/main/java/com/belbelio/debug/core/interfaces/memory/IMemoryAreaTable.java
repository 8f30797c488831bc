package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;

import java.util.List;

/**
 * A table of non-overlapping address ranges, each with its properties.
 *
 * @param <T> the properties of an area
 */
public interface IMemoryAreaTable<T extends IProperties>
{
    /**
     * @param address an address
     * @return the properties of the area holding the address, or null
     */
    T find(IAddress address);

    /**
     * @param range an address range
     * @return the properties of the areas that the range overlaps
     */
    List<T> find(IAddressRange range);

    /**
     * Adds an area; its properties get the range as {@link MemoryProperties#RANGE}.
     *
     * @param addressRange the range of the area
     * @param properties the properties of the area
     * @throws DebugException if the area overlaps another
     */
    void insert(IAddressRange addressRange, T properties) throws DebugException;

    /**
     * Removes the areas whose properties hold all the given properties.
     *
     * @param properties the properties to match
     * @throws DebugException if the properties cannot be read
     */
    void remove(T properties) throws DebugException;
}
