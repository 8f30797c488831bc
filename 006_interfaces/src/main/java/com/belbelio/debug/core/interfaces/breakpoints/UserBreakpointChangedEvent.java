package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Event generated when a breakpoint is changed.
 */
public class UserBreakpointChangedEvent extends UserBreakpointEvent {
    /**
     * Passes the connection and the changed breakpoint to UserBreakpointEvent.
     */
    public UserBreakpointChangedEvent(IConnection connection, IUserBreakpoint bp) {
        super(connection, bp);
    }
}
