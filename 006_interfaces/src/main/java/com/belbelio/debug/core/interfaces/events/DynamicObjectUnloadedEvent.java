/*
 * Event announcing that a dynamic object was unloaded in an execution context, keeping that object
 * for listeners; toString is inherited, so it shows event name, context kind and identifier but
 * not the object.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An event raised when an object has been unloaded.
 
 */
@DefaultAnnotation(NonNull.class)
public class DynamicObjectUnloadedEvent extends AbstractExecutionContextEvent
{
    /**
     * Stored by reference exactly as passed in.
     */
    private final IDynamicObject object;

    public DynamicObjectUnloadedEvent(IConnection connection, IExecutionContext execContext, IDynamicObject object)
    {
        super(connection, execContext);
        this.object = object;
    }

    public IDynamicObject getDynamicObject()
    {
        return object;
    }
}
