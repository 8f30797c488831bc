/*
 * Base for events that carry the connection they apply to, rejecting a null connection at
 * construction; toString gives only the concrete class's simple name, which subclasses extend.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

import edu.umd.cs.findbugs.annotations.NonNull;

public abstract class AbstractEvent implements IEvent
{
    private final IConnection connection;
    
    protected AbstractEvent(@NonNull IConnection connection)
    {
        // Checked at runtime because the NonNull annotation alone does not stop a null being
        // passed.
        if (connection == null)
        {
            throw new NullPointerException("connection can't be null"); //$NON-NLS-1$
        }        
        this.connection = connection;
    }
    
    @Override
    public IConnection getConnection()
    {
        return connection;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
