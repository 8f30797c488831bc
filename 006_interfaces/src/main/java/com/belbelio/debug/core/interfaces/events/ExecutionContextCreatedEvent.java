package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when a new context becomes active i.e. way before 
 * when it actually runs. 
 *
 */
@DefaultAnnotation(NonNull.class)
public class ExecutionContextCreatedEvent extends AbstractExecutionContextEvent
    implements IExecutionContextEvent
{
    /**
     * Both arguments fall under the class-wide NonNull default; only the connection is checked at
     * run time.
     */
    public ExecutionContextCreatedEvent(IConnection connection, IExecutionContext execContext)
    {
        super(connection, execContext);
    }
}
