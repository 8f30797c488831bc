/*
 * Forwards each virtualization query to the AbstractARMTarget given to connect. connect must run
 * first, or both queries throw NullPointerException. Unless the target overrides them, the
 * defaults report stage-two translation as disabled and the virtual machine ID as null.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class ARMVirtualizationState implements IVirtualizationState {

    private AbstractARMTarget target;


    public void connect(AbstractARMTarget architectureAbstraction) {
        this.target = architectureAbstraction;
    }

    @Override
    public boolean isStageTwoAddressTranslationEnabled(IExecutionContext context) throws DebugException {
        return target.isStageTwoAddressTranslationEnabled(context);
    }

    @Override
    public Integer getCurrentVirtualMachineID(IExecutionContext context) throws DebugException {
        return target.getCurrentVirtualMachineID(context);
    }
}
