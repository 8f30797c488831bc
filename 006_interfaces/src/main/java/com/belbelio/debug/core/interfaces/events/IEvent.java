package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Notification of a state change in a debug model object.
 */
public interface IEvent
{
    /**
     * Get the connection that this event applies to.
     *
     * @return connection this event applies to.
     */
	IConnection getConnection();
}
