/*
 * Event reporting that the execution address changed unexpectedly, built on
 * MultipleExecutionContextEvent from a connection, one context and the new address, which
 * getExecutionAddress returns unchanged.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This event is posted when the entry address for one or more threads changes 
 * unexpectedly.
 *  
 */
public class ExecutionAddressChangedEvent extends MultipleExecutionContextEvent
{
    private final IAddress address;
    
    public ExecutionAddressChangedEvent(IConnection connection, 
                                        IExecutionContext execContext,
                                        IAddress address)
    {
        super(connection, execContext);
        this.address = address;
    }
    
    public IAddress getExecutionAddress()
    {
        return address;
    }
    
    @Override
    public String toString()
    {
        // Appends the address straight after a colon with no space, unlike the ": " used by the
        // other address events.
        return super.toString()+":"+address; //$NON-NLS-1$
    }    
}
