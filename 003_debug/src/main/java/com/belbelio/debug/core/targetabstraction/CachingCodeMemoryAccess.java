/*
 * Adds code-memory features to the caching memory access: memory reads go through the inherited
 * caching layer built on the given code access, while instruction-set queries bypass it and go
 * straight to that access.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class CachingCodeMemoryAccess extends CachingMemoryAccess implements ICodeMemoryAccess
{

    private final ICodeMemoryAccess cma;

    public CachingCodeMemoryAccess(IConnection connection, ICodeMemoryAccess cma)
    {
        super(connection, cma);
        this.cma = cma;
    }

    @Override
    public IInstructionSet getInstructionSet(IExecutionContext execContext, IAddress address) throws DebugException
    {
        return cma.getInstructionSet(execContext, address);
    }

    @Override
    protected boolean isBigEndian(IExecutionContext execContext, IAddress address) throws DebugException
    {
        // Byte order comes from the connection's memory context using the code ordering, not the
        // data ordering, for the given context and address.
        return connection.getMemoryContext().getMemoryByteOrder(execContext, address).isBigEndianCode();
    }
}
