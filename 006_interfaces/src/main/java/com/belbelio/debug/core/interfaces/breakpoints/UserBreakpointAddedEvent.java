package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Event generated once a breakpoint is added.
 */
public class UserBreakpointAddedEvent extends UserBreakpointEvent {
    /**
     * Passes the connection and the added breakpoint to UserBreakpointEvent.
     */
    public UserBreakpointAddedEvent(IConnection connection, IUserBreakpoint bp) {
        super(connection, bp);
    }
}
