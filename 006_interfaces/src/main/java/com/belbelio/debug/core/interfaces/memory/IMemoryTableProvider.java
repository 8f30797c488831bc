package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Provides the memory areas of a target to the memory manager.
 *
 * @param <T> the properties of the areas provided
 */
public interface IMemoryTableProvider<T>
{
    /**
     * Creates the areas.
     *
     * @param board the board description the areas come from
     * @throws DebugException if the areas cannot be created
     */
    void provideProperties(Object board) throws DebugException;
}
