/*
 * Stopped status for a program that has reached its end, keeping the stop address and register
 * keys of the stopped base class; only this package can build it.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * An object used to store the result of executed tasks on the running target.
 */
@DefaultAnnotation(NonNull.class)
class StoppedApplicationStatus extends StoppedStatus {
 
 StoppedApplicationStatus(final IConnection connection, final IExecutionContext execContext, ILazyableAddress address, List<RegisterSetKey> keys)
 {
    super(connection, execContext, address, keys);
    // Adds the application-end reason on top of the stopped flag set by the base constructor.
    setStoppedDueToApplicationEnd(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // Reading the stop address may throw DebugException, which createCopy passes on.
    return new StoppedApplicationStatus(getConnection(), getExecutionContext(), getStopAddress(), getRegisterSetKeys());
 }
}
