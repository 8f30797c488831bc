/*
 * Stopped status for a context suspended by a semihosting operation, keeping the stop address and
 * register keys of the stopped base class.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * An object used to store the result of executed tasks on the running target.
 */
public class StoppedSemihostingStatus extends StoppedStatus {
 
 StoppedSemihostingStatus(final IConnection connection, final IExecutionContext execContext, @NonNull ILazyableAddress address, List<RegisterSetKey> keys)
 {
    super(connection, execContext, address, keys);
    // Sets the semihosting reason on top of the stopped flag from the base constructor; the
    // breakpoint and other stop reasons are not set here.
    setSuspendedDueToSemihostingOperation(true);
 }
 
 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    return new StoppedSemihostingStatus(getConnection(), getExecutionContext(), getStopAddress(), getRegisterSetKeys());
 }
}
