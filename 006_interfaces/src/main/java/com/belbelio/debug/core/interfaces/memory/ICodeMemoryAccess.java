package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Memory access for code, in the byte order of instructions.
 */
public interface ICodeMemoryAccess extends IMemoryAccess
{
    /**
     * @param execContext the execution context
     * @param address an address of code
     * @return the instruction set of the code at the address
     * @throws DebugException if it cannot be found out
     */
    IInstructionSet getInstructionSet(IExecutionContext execContext, IAddress address) throws DebugException;
}
