package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * interface for virtualization information.
 */
public interface IVirtualizationState {

    /**
     * Used to determine if a target has Stage 2 address translation enabled.
     *
     * @param execContext the {@link IExecutionContext}
     * @return a boolean indicating if address translation should be considered
     * @throws DebugException on error
     */
    boolean isStageTwoAddressTranslationEnabled(IExecutionContext execContext) throws DebugException;

    /**
     * Used to return the ID for the currently executing VirtualMachine (if in a VM).
     *
     * @param execContext
     * @return an integer representing the VM ID, or if not in a VM, null
     * @throws DebugException
     */
    Integer getCurrentVirtualMachineID(IExecutionContext execContext) throws DebugException;
}
