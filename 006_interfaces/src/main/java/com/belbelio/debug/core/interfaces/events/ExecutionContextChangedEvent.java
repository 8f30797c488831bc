package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when a context's state changes, e.g. because it has
 * stepped, because a thread has been added
 *
 */
public class ExecutionContextChangedEvent extends AbstractExecutionContextEvent
    implements IExecutionContextEvent
{
    /**
     * Only the connection is annotated; execContext is passed to the superclass unchecked.
     */
    public ExecutionContextChangedEvent(@NonNull IConnection connection, IExecutionContext execContext)
    {
        super(connection, execContext);
    }

}
