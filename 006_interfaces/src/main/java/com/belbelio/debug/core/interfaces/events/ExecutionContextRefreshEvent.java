package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * This event is triggered when a context hierarchy is forced to be re-read from 
 * the target causing a complete replacement of the model at the host even if 
 * there isn't actually anything different between the model at the host and the
 * model at the target.<p>
 * 
 * This event has nothing to do with ExecutionContextCreatedEvent and 
 * ExecutionContextDestroyedEvent - those events still do occur as necessary. 
 *
 */
public class ExecutionContextRefreshEvent extends AbstractEvent
{
    /**
     * Carries no context, because the refresh replaces the whole hierarchy for this connection.
     */
    public ExecutionContextRefreshEvent(IConnection connection)
    {
        super(connection);
    }
}
