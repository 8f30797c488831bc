package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;

/**
 * Invalidates the stack on every event passing through.
 * Pass the event on without reference to its content.
 */
public class StackChangedFilter implements IEventFilter<IEvent>
{
    private final IConnection connection;
    
    public StackChangedFilter(IConnection connection) 
    {
        this.connection = connection;
    }
    
    @Override
    public IEvent filterEvent(IEvent event) throws DebugException
    {       
        // Invalidate the stack, then let the event carry on to other components
        try {
            // A failed invalidation is ignored; the event is returned unchanged either way, so
            // later filters still receive it.
            this.connection.getStackContext().getStackWalker().invalidateStack();
        } catch (DebugException e) {
            // Report event anyway and allow the model further up to cope.
        }
        
        return event;
    }

}
