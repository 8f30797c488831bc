/*
 * Turns execution state changes into user breakpoint stop events. It handles each execution
 * context of a consistent event that stopped on a breakpoint. For each, it finds the first stop
 * breakpoint that carries a user breakpoint and adapts it using the connection and interpreter
 * state. It then sends a StoppedUserBreakpointEvent through the connection's event source.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.breakpoints.Breakpoint;
import com.belbelio.debug.service.breakpoints.BreakpointAdapter;
import com.belbelio.debug.service.breakpoints.StoppedUserBreakpointEvent;

/**
 * Convert low-level {@link ExecutionStateChangedEvent}s to higher-level events 
 */
public class ExecutionStateChangedEventAdaptingObserver implements IEventObserver<ExecutionStateChangedEvent>  {

    private final IConnection connection;
    private final DSInternalState state;
    private static final Log log = LogFactory.getLog(ExecutionStateChangedEventAdaptingObserver.class);

    public ExecutionStateChangedEventAdaptingObserver(IConnection connection, DSInternalState state) {
        this.connection = connection;
        this.state = state;
    }

    @Override
    public void observeEvent(ExecutionStateChangedEvent event) {

        // An event that is not in a consistent state is ignored as a whole, so none of its
        // statuses produce events.
        if (!event.isConsistentState()) {
            return;
        }

        for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {

            // Each stopped context is handled separately; a failure in one is logged inside the
            // handler and does not stop the loop.
            if (stateEvent.isStoppedDueToBreakpoint()) {
                observeStoppedBreakpointEvent(stateEvent);
            }
        }
    }

    public void observeStoppedBreakpointEvent(IExecutionStatus event) {
        try {

            Breakpoint bp = null;
            for (IBreakpoint b : event.getStopBreakpoints()) {

                // Only the first breakpoint with a user breakpoint is used; any other stop
                // breakpoints at the same stop are ignored.
                if (b.getBreakpointProperties().hasUserBreakpoint()) {
                    bp = BreakpointAdapter.adaptBreakpoint(connection, state,
                        b.getBreakpointProperties().getUserBreakpoint(), event.getExecutionContext());
                    break;
                }
            }

            // If none of the stop breakpoints has a user breakpoint, no event is sent.
            if (bp == null) {
                return;
            }

            StoppedUserBreakpointEvent sube = new StoppedUserBreakpointEvent(connection, event.getStopAddress()
                .getAddress(), event.getExecutionContext(), bp);

            connection.getEventSource().sendEvent(sube);
        } catch (DebugException de) {
            // Adaptation errors are logged at debug level and the event for this context is
            // dropped.
            log.debug("error adapting breakpoint in StoppedBreakpointEventAdaptingObserver", de);
        }

    }
}
