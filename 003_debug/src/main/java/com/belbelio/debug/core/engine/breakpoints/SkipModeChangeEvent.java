package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.IEvent;

/**
 * Represents when the skip mode was turned either on or off.
 *
 */
public class SkipModeChangeEvent implements IEvent
{
    private final IConnection connection;

    /**
     * This is true when skip mode was turned on and false when it was turned off.
     */
    private final boolean skipped;

    /**
     * @param connection associated with the event
     * @param skipped indicates whether a connection is in skip mode (true) or not (false).
     */
    public SkipModeChangeEvent(IConnection connection, boolean skipped)
    {
        this.connection = connection;
        this.skipped = skipped;
    }

    @Override
    public IConnection getConnection()
    {
        return connection;
    }

    /**
     * Indicates the skip mode state that the event is reporting on
     * @return true/false to indicate the skipped mode state for the event
     */
    public boolean getSkipState()
    {
        return skipped;
    }

    @Override
    public String toString()
    {
        // The output looks like "SkipModeChangeEvent: true".
        return this.getClass().getSimpleName() + ": " + skipped; //$NON-NLS-1$
    }
}
