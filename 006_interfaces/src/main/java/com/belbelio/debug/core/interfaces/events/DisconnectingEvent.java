package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when a normal disconnection from the target 
 * is starting
 *
 */
@DefaultAnnotation(NonNull.class)
public class DisconnectingEvent extends AbstractEvent
{
    /**
     * Carries only the connection; the outcome is reported later by DisconnectEvent.
     */
    public DisconnectingEvent(IConnection cn)
    {
        super(cn);
    }
}
