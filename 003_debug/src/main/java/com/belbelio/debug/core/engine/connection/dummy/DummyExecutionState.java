/*
 * Forwards execution-address queries and updates to the execution state of the given target
 * abstraction. A switch can make some calls fail as if the target were running. While
 * setThrowRunningException(true) is in effect, getExecutionAddress, setEntryPoint and
 * setExecutionAddress throw ExecutionException before the target is touched.
 * getExecutionAddressSpace has no such check and always forwards.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class DummyExecutionState implements IExecutionState {

    private boolean throwRunningException = false;
    private ITargetAbstraction targetAbstraction;

    public DummyExecutionState(IConnection connection, ITargetAbstraction targetAbstraction) throws DebugException {

        this.targetAbstraction = targetAbstraction;
    }

    @Override
    public IAddress getExecutionAddress(IExecutionContext execContext) throws DebugException, RegisterException {

        // Checked first so a simulated running target leaves the delegate untouched.
        checkNotRunning();

        return targetAbstraction.getExecutionState().getExecutionAddress(execContext);
    }

    @Override
    public void setEntryPoint(IExecutionContext execContext, IAddress address) throws DebugException, RegisterException {

        checkNotRunning();

        targetAbstraction.getExecutionState().setEntryPoint(execContext, address);
    }

    @Override
    public void setExecutionAddress(IExecutionContext execContext, IAddress address) throws DebugException, RegisterException {

        checkNotRunning();

        targetAbstraction.getExecutionState().setExecutionAddress(execContext, address);
    }

    @Override
    public IAddressSpace getExecutionAddressSpace(IExecutionContext execContext) throws DebugException {

        // Not guarded by checkNotRunning, so it works even while the running flag is set.
        return targetAbstraction.getExecutionState().getExecutionAddressSpace(execContext);
    }

    /**
     * The flag stays set until it is cleared by passing false.
     */
    public void setThrowRunningException(boolean abortWithRunningError) {

        throwRunningException = abortWithRunningError;
    }

    /**
     * Public so callers can apply the same running check; it throws with Messages.TARGET_RUNNING
     * while the flag is set and returns quietly otherwise.
     */
    public void checkNotRunning() throws ExecutionException {

        if (throwRunningException) {
            throw new ExecutionException(Messages.TARGET_RUNNING);
        }
    }
}
