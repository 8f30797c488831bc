/*
 * Event carrying the user breakpoint that was hit, alongside the connection and execution context
 * kept by AbstractExecutionContextEvent; BreakpointHitEventObserver reads this breakpoint to
 * decide whether to run its script.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractExecutionContextEvent;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class BreakpointHitEvent extends AbstractExecutionContextEvent
{
    private final IUserBreakpoint breakpoint;

    public BreakpointHitEvent(IConnection connection, IExecutionContext context, IUserBreakpoint breakpoint)
    {
        super(connection, context);

        this.breakpoint = breakpoint;
    }

    public IUserBreakpoint getBreakpoint()
    {
        return breakpoint;
    }
}
