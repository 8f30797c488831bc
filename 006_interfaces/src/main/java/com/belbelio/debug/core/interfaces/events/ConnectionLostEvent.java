package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when a connection is disconnected because of some
 * other error and not because of a disconnection by a client
 *
 */
@DefaultAnnotation(NonNull.class)
public class ConnectionLostEvent extends AbstractEvent
{
    /**
     * A client-requested disconnect is reported by DisconnectEvent instead.
     */
    public ConnectionLostEvent(IConnection connection)
    {
        super(connection);
    }
}
