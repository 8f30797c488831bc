/*
 * Event posted when a connection to the target starts up, recording whether the target was running
 * at that moment.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when a connection to the target starts up
 *
 */
@DefaultAnnotation(NonNull.class)
public class ConnectEvent extends AbstractEvent
{
    private final boolean runningTarget;

    /**
     * Declares ConnectionException and DebugException although the body throws neither itself, so
     * callers must still handle them; a null connection is rejected by AbstractEvent.
     */
    public ConnectEvent(IConnection connection, boolean runningTarget) throws ConnectionException, DebugException
    {
        super(connection);
        this.runningTarget = runningTarget;
    } 
 
    public boolean isRunningTarget()
    {
        return runningTarget;
    }
}
