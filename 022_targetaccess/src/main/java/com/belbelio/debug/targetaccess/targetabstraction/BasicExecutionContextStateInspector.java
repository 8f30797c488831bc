/*
 * Treats only the program counter as state: setup resolves it by name, and getCurrentCoreState
 * turns its value into a 32-bit virtual address with the normal vector table. Subclasses reuse
 * getCurrentPC, which depends on setup having run first.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.IRegisterAccess;
import com.belbelio.debug.targetaccess.device.RegisterBase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This implementation which will do as a base class
 */
public class BasicExecutionContextStateInspector extends AbstractExecutionContextStateInspector
{
    private RegisterBase m_regPC;
    
    @Override
    protected Collection<RegisterBase> getStateRegisters(IRegisterAccess registerAccess) throws DebugException
    {
        // fall back to R15 if the target has no register named PC
        try {
            m_regPC = registerAccess.getRegister(ARMRegisterNames.PC.getName());
        } catch (DebugException e) {
            // If R15 is also missing, its DebugException leaves getStateRegisters and so setup,
            // with no PC register resolved.
            m_regPC = registerAccess.getRegister(ARMRegisterNames.R15.getName());
        }
        
        Collection<RegisterBase> stateRegs = new ArrayList<RegisterBase>();
        stateRegs.add(m_regPC);
        return stateRegs;
    }
    
    long getCurrentPC(IExecutionContext execContext) throws RegisterException, DebugException
    {
        // m_regPC stays null until setup has run, so an earlier call throws a
        // NullPointerException.
        return m_regPC.getValueAsLong(execContext);
    }
    
    @Override
    public CoreState getCurrentCoreState(IExecutionContext execContext, IAddressFactory addressFactory) throws DebugException
    {
        CoreState state = new CoreState();
        // With no factory, addr stays null; with one, a PC of 0x8000 becomes address 0x8000 in the
        // VIRTUAL space, and registerFilter keeps its empty default.
        if (addressFactory != null) {
            state.addr = addressFactory.createAddress(ARMAddressSpaces.VIRTUAL, getCurrentPC(execContext));
        }
        state.vectorTable = VectorTable.NORMAL;
        return state;
    }
    
}
