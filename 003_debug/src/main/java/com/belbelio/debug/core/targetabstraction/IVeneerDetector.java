package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import javax.annotation.Nonnull;

/**
 * Resolves veneers before source and symbol lookups. Callers use the result directly, so it must
 * never be null.
 */
public interface IVeneerDetector {
    /**
     * gets the target address of any veneers at the given address.
     * 
     * @param execCtxt
     *            the execution context.
     * @param address
     *            an address that might be pointing at a veneer.
     * @return the address that is in fact the veneers target.
     * @throws DebugException
     *             if something goes wrong (eg the memory can't be read).
     */
    @Nonnull
    IAddress getVeneerAddress(IExecutionContext execCtxt, IAddress address) throws DebugException;
}
