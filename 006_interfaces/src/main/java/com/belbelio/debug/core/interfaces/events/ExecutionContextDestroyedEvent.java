package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when a thread has exited and can't be resurrected at
 * any point. <p>
 * 
 * This event does NOT mean that the context will ever be active again, the 
 * context may still exist in the context hierarchy before this event is sent
 * and still exist after this event is sent. It just means that the thread has 
 * been destroyed and can't be reactivated 
 *
 */
@DefaultAnnotation(NonNull.class)
public class ExecutionContextDestroyedEvent extends AbstractExecutionContextEvent
    implements IExecutionContextEvent
{
    /**
     * Records whether the application exited along with this context; no setter exists, so it is
     * fixed at construction.
     */
    private boolean appExit;

    public ExecutionContextDestroyedEvent(IConnection connection, 
                                          IExecutionContext execContext, boolean appExit)
    {
        super(connection, execContext);
        this.appExit = appExit;
    }

    public boolean isApplicationExited()
    {
        return appExit;
    }    
}
