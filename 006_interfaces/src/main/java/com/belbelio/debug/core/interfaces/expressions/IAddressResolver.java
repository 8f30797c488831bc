package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Address resolver interface.  Used to resolve labels/symbols into a physical
 * address.
 */
public interface IAddressResolver {
    /**
     * Given an expression resolve it to a physical address.
     *
     * @param context    execution context used to access resource for address resolution
     * @param expression to resolve into an address
     * @return IAddress for the supplied expression.
     * @throws DebugException if error occurred while locating address
     */
    IAddress resolveAddress(@NonNull IExecutionContext context, String expression) throws DebugException;
}
