/*
 * Gives MemoryAccess its byte order: asks the connection's memory context for the byte order at
 * the address in the given execution context and uses its data endianness.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Memory access that uses the data byte order of the target.
 */
public class DataMemoryAccess extends MemoryAccess
{
    public DataMemoryAccess(IConnectionPrivateImplementation connection)
        throws DebugException
    {
        super(connection);
    }

    @Override
    protected boolean isBigEndian(IExecutionContext execContext, IAddress address) throws DebugException
    {
        // Only the data flag of the reported byte order is used here.
        return connection.getMemoryContext().getMemoryByteOrder(execContext, address).isBigEndianData();
    }
       
}
