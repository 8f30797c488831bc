/*
 * Wraps another execution state so that stop-mode threads get their program counter through the
 * stop-mode abstraction. When the abstraction's execution-context support reports an address space
 * for a context, the address comes from that context's PC register within that space. When it
 * reports null, both getters defer to the wrapped state. Setting the execution address or entry
 * point always goes unchanged to the wrapped state.
 */
package com.belbelio.debug.os.stopmode.threads;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;

public class StopModeExecutionState implements IExecutionState
{
    private final StopModeOSAbstraction osAbstraction;
    private final IExecutionState underlyingState;

    public StopModeExecutionState(StopModeOSAbstraction osAbstraction, IExecutionState underlyingState)
    {
        this.osAbstraction = osAbstraction;
        this.underlyingState = underlyingState;
    }

    public IAddress getExecutionAddress(IExecutionContext execContext) throws DebugException, RegisterException
    {
        // Same lookup as in getExecutionAddressSpace, so the two getters agree on which source
        // answers for a given context.
        IAddressSpace addrSpace = osAbstraction.getExecContextSupport().getExecutionAddressSpace(execContext);

        if (addrSpace == null)
        {
            // We don't know the address space, try to see if the execution context can provide the answer.
            return underlyingState.getExecutionAddress(execContext);
        }
        else
        {
            // The address space is known, then retrieve the value of the program counter ourself
            IRegister register = osAbstraction.getConnection().getRegisterContext(execContext).findRegister(
                            ARMRegisterNames.PC);
            // The PC is found by its ARM register name in the register context that the connection
            // gives for this context, so the raw value belongs to that context rather than to the
            // wrapped state.
            long address = register.getValueAsLong(execContext);
            // The raw value, for example 0x8000, becomes an address in the reported space rather
            // than in whatever space the wrapped state would pick.
            return addrSpace.createAddress(address);
        }
    }

    public IAddressSpace getExecutionAddressSpace(IExecutionContext execContext) throws DebugException
    {
        IAddressSpace addrSpace = osAbstraction.getExecContextSupport().getExecutionAddressSpace(execContext);

        if (addrSpace == null)
        {
            // We don't know the address space, try to see if the execution context can provide the answer.
            return underlyingState.getExecutionAddressSpace(execContext);
        }
        else
        {
            return addrSpace;
        }
    }

    public void setExecutionAddress(IExecutionContext execContext, IAddress address) throws DebugException,
    RegisterException
    {
        underlyingState.setExecutionAddress(execContext, address);
    }

    public void setEntryPoint(IExecutionContext execContext, IAddress address) throws DebugException, RegisterException
    {
        underlyingState.setEntryPoint(execContext, address);

    }

}
