/*
 * Event describing a completed disconnection: whether the target was running and whether the
 * disconnection succeeded, where success is derived only from the absence of a DebugException. The
 * two-argument constructor delegates with a null exception, so it always records success.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * This event is triggered when a normal disconnection from the target happens
 *
 */
@DefaultAnnotation(NonNull.class)
public class DisconnectEvent extends AbstractEvent
{
    private final boolean wasTargetRunning;
    private final boolean wasDisconnectionSuccessful;
    @Nullable private final DebugException exception;

    public DisconnectEvent(IConnection connection, boolean wasTargetRunning)
            throws ConnectionException, DebugException
    {
        this(connection, wasTargetRunning, null);
    }

    public DisconnectEvent(IConnection connection, boolean wasTargetRunning, @Nullable DebugException de)
                throws ConnectionException, DebugException
    {
        super(connection);
        this.wasTargetRunning = wasTargetRunning;
        // Success is not passed separately: passing an exception gives wasDisconnectionSuccessful
        // false and getDebugException returning it, while passing null gives true and null.
        wasDisconnectionSuccessful = (de == null);
        this.exception = de;
    } 
    
    public boolean wasTargetRunning()
    {
        return wasTargetRunning;
    }
    
    public boolean wasDisconnectionSuccessful()
    {
        return wasDisconnectionSuccessful;
    }

    /**
     * Null whenever the disconnection succeeded.
     */
    public DebugException getDebugException()
    {
        return exception;
    }
}
