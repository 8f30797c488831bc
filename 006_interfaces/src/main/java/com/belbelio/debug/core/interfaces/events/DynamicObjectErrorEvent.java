/*
 * Event reporting a DebugException raised while handling a dynamic object in one execution
 * context; it only stores and returns the error, keeping the toString inherited from
 * AbstractExecutionContextEvent.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.Nonnull;

/**
 * An event carrying an error that occurred while handling a dynamic object.
 */
@DefaultAnnotation(NonNull.class)
public class DynamicObjectErrorEvent extends AbstractExecutionContextEvent
{
    private final DebugException de;

    public DynamicObjectErrorEvent(IConnection connection, IExecutionContext execContext, DebugException de)
    {
        super(connection, execContext);
        this.de = de;
    }
    
    /**
     * The constructor does no null check, so this promise rests on the class-wide NonNull default
     * applied to the de parameter.
     */
    @Nonnull public DebugException getError()
    {
        return de;
    }
}
