package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when the target is about to be run.
 *
 */
@DefaultAnnotation(NonNull.class)
public class AboutToRunEvent extends AbstractExecutionContextEvent
{
    /**
     * By the class default both arguments are non-null, but only the connection is checked at run
     * time.
     */
    public AboutToRunEvent(IConnection connection, IExecutionContext execContext)
    {
        super(connection, execContext);
    }
}
