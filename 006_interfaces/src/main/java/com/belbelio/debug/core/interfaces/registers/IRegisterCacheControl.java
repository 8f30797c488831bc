package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Set;

/**
 * Control mechanism for preloading or clearing a set of registers, to enable batching to more efficiently load data.
 * 
 */
public interface IRegisterCacheControl
{
    /**
     * Clear all cached Register values, this is called to communicate to the implementation that it needs to be syncing any cached Register
     * values.
     * 
     * @param context
     */
    public void clear(IExecutionContext context);

    /**
     * Preload registers being requested. Implementations of this could fetch the data needed to satisfy each
     * register read in a more batched way.
     * 
     * @param set
     */
    public void preReadRegisters(Set<IRegister> set);
}
