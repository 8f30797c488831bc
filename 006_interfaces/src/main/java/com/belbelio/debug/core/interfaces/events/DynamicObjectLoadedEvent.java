package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An event raised when an object has been loaded at a particular address.
 *
 * This event IS NOT guaranteed to be followed by a {@link ExecutionContextChangedEvent} or
 * {@link ExecutionStateChangedEvent}.
 *
 */
public class DynamicObjectLoadedEvent extends AbstractExecutionContextEvent
{
    private final IDynamicObject library;
    private final IAddress address;

    /**
     * The object and the address carry no NonNull annotation and are stored unchecked; toString
     * prints a null address as null.
     */
    public DynamicObjectLoadedEvent(@NonNull IConnection connection, @NonNull IExecutionContext execContext, IDynamicObject object, IAddress address)
    {
        super(connection, execContext);
        // The field named library holds whatever dynamic object is passed, library or not.
        library = object;
        this.address = address;
    }

    public IDynamicObject getDynamicObject()
    {
        return library;
    }

    /**
     * Retrieve the address at which the library was loaded.
     *
     * @return the address at which the library was loaded.
     */
    public IAddress getAddress()
    {
        return address;
    }

    @Override
    public String toString()
    {
        return super.toString() + ": " + address; //$NON-NLS-1$
    }
}
