package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * This event is triggered when the location the execution starts from has been 
 * identified and has been set, i.e.
 *    - when the connection has just been done
 *    - when an exec file has been downloaded and it had an address for what the 
 *      entry point is 
 *      
 *
 */
@DefaultAnnotation(NonNull.class)
public class EntryPointSetEvent extends AbstractExecutionContextEvent
{
    /**
     * Not final, but no setter exists, so the address is fixed once constructed.
     */
    private IAddress address;

    /**
     * The address is stored without a null check; toString appends it after a colon and a space.
     */
    public EntryPointSetEvent(IConnection connection, IExecutionContext execContext, IAddress address)
    {
        super(connection, execContext);
        this.address = address;
    }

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
