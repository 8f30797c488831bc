/*
 * Execution status for a hardware context whose execution is progressing, holding only a
 * connection and execution context, with no stop address or register keys.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An object used to store the result of executed tasks on the running target.
 */
@DefaultAnnotation(NonNull.class)
public class RunningStatus extends ExecutionStatus {
 
 RunningStatus(final IConnection connection, final IExecutionContext execContext)
 {
    super(connection, execContext);
    setRunning(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // The copy keeps the same connection and context and gets the running flag again through the
    // constructor.
    return new RunningStatus(getConnection(), getExecutionContext());
 }
}
