package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * One address-level entry of a user breakpoint. IUserBreakpoint.listUnderlyingBreakpoints returns
 * a list of these.
 */
public interface IUserAddressBreakpoint {
    public IBreakpoint getInternalBreakpoint();

    public IUserBreakpoint getUserBreakpoint();

    /**
     * Declared non-null, so callers need no null check.
     */
    public @NonNull IAddress getAddress();

    public void disable(IConnection connection, IExecutionContext context) throws DebugException;

    public boolean isEnabled() throws DebugException;

    public void enable(IConnection connection, IExecutionContext context) throws DebugException;

    /**
     * Unlike isEnabled, this cannot throw DebugException, so the skip state can be read without a
     * target call.
     */
    public boolean isSkipped();

    public void skip(IConnection connection, IExecutionContext context) throws DebugException;

    public void unskip(IConnection connection, IExecutionContext context) throws DebugException;
}
