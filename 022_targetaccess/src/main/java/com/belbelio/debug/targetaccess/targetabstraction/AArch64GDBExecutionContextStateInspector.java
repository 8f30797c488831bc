/*
 * Reports core state for an AArch64 target reached over GDB, reusing the PC register that the
 * parent's setup resolves but placing its value in the 64-bit virtual space instead of the 32-bit
 * one.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class AArch64GDBExecutionContextStateInspector extends BasicExecutionContextStateInspector
{
    @Override
    public CoreState getCurrentCoreState(IExecutionContext execContext, IAddressFactory addressFactory) throws DebugException
    {
        CoreState state = new CoreState();
        // A null factory leaves addr null, but the vector table is still set.
        if (addressFactory != null)
        {
            state.addr = addressFactory.createAddress(ARMAddressSpaces.VIRTUAL64, getCurrentPC(execContext));
        }
        state.vectorTable = VectorTable.NORMAL;
        return state;
    }
}
