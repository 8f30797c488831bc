/*
 * Execution status for a powered-down hardware context, built from a connection and execution
 * context only.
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
public class PoweredDownStatus extends ExecutionStatus {
 
 PoweredDownStatus(final IConnection connection, final IExecutionContext execContext)
 {
   super(connection, execContext);
   // Sets the powered-down flag after the base constructor runs.
   setPoweredDown(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // Rebuilds from the connection and context, so the copy sets the powered-down flag again
    // through the constructor.
    return new PoweredDownStatus(getConnection(), getExecutionContext());
 }
}
