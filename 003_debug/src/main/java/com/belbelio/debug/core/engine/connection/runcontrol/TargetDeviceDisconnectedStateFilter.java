/*
 * On a target-disconnect event, prunes the state controller's active execution contexts down to
 * the one the event names. Every other context is removed and announced with a destroyed event
 * through the connection's event source. The event's context is announced as created only if it
 * was not already active. The event itself is returned unchanged, so this filter never blocks it.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionContextCreatedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionContextDestroyedEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * A filter for {@link TargetDeviceDisconnectedEvent} events that rebuilds the execution contexts after a
 * target disconnect.
 */
public class TargetDeviceDisconnectedStateFilter
        implements IEventFilter<TargetDeviceDisconnectedEvent> {

    private final ExecutionStateController stateController;

    public TargetDeviceDisconnectedStateFilter(ExecutionStateController stateController) {
        this.stateController = stateController;
    }


    @Override
    public TargetDeviceDisconnectedEvent filterEvent(TargetDeviceDisconnectedEvent event)
            throws DebugException {

        IConnection connection = event.getConnection();
        IEventSource eventSource = connection.getEventSource();
        List<IExecutionContext> contexts = this.stateController.listActiveExecutionContexts();

        IExecutionContext eventContext = event.getExecutionContext();
        // Example: active contexts A and B with the event naming B gives one destroyed event for A
        // and no created event; with the event naming C, both A and B are destroyed and C is
        // created.
        boolean contextNeedsAdding = true;

        // Remove all existing contexts except the one reported by the event, which is kept;
        // it is only announced as created if it was not already known.
        for (IExecutionContext context : contexts) {
            if (context.equals(eventContext)) {
                contextNeedsAdding = false;
            } else {
                this.stateController.removeExecutionContext(context);
                eventSource.sendEvent(new ExecutionContextDestroyedEvent(connection, context, true));
            }
        }

        if (contextNeedsAdding == true) {
            eventSource.sendEvent(new ExecutionContextCreatedEvent(connection, eventContext));
        }

        // Returned as-is so downstream listeners still receive the disconnect.
        return event;
    }

}
