/*
 * Base for events tied to one execution context as well as a connection; the context can be
 * replaced through setExecutionContext, so getExecutionContext and toString reflect whichever
 * context was set last.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

public abstract class AbstractExecutionContextEvent extends AbstractEvent
    implements IExecutionContextEvent
{
    /**
     * Not final so setExecutionContext can repoint the event; unlike the connection, no null check
     * is made here.
     */
    private IExecutionContext execContext;

    public AbstractExecutionContextEvent(@NonNull IConnection connection,
                                         @NonNull IExecutionContext execContext)
    {
        super(connection);
        this.execContext = execContext;
    }

    @Override
    public IExecutionContext getExecutionContext()
    {
        return execContext;
    }    

    /**
     * Change the {@link IExecutionContext} that the event is referring to.
     * @param execContext the context the event now refers to
     */
    public void setExecutionContext(@NonNull IExecutionContext execContext)
    {
        this.execContext = execContext;
    }

    @Override
    public String toString()
    {
        // Reads kind and identifier from the context on each call, relying on the NonNull contract
        // for execContext.
        return getClass().getSimpleName()+" "+execContext.getKind()+" "+execContext.getIdentifier(); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }
}
