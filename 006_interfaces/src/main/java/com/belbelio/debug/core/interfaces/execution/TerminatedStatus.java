/*
 * Execution status for a terminated hardware context, built from a connection and execution
 * context only, with no stop address or register keys.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An object used to store the result of executed tasks on the running target.
 */
public class TerminatedStatus extends ExecutionStatus {
 
 TerminatedStatus(final @NonNull IConnection connection, final @NonNull IExecutionContext execContext)
 {
    super(connection, execContext);
    // Sets stopped to false explicitly before marking the status terminated, so a new terminated
    // status is not also marked stopped.
    setStopped(false);
    setTerminated(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    return new TerminatedStatus(getConnection(), getExecutionContext());
 }
}
