package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;

public class UserBreakpointRemovedEvent extends UserBreakpointEvent {
    /**
     * Passes the connection and the removed breakpoint to UserBreakpointEvent.
     */
    public UserBreakpointRemovedEvent(IConnection connection, IUserBreakpoint bp) {
        super(connection, bp);
    }
}
