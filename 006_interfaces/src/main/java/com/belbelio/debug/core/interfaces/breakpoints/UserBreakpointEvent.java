package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

public abstract class UserBreakpointEvent extends AbstractEvent {

    /**
     * Final, so the breakpoint an event carries cannot be replaced after construction.
     */
    private final IUserBreakpoint userBreakpoint;

    public UserBreakpointEvent(IConnection connection, IUserBreakpoint userBreakpoint) {
        super(connection);
        this.userBreakpoint = userBreakpoint;
    }

    public IUserBreakpoint getBp() {
        return userBreakpoint;
    }

    @Override
    public String toString() {
        // Appends the breakpoint's own toString after a colon and a space.
        return super.toString() + ": " + userBreakpoint;
    }

}
