/*
 * Execution status for a hardware context held in reset, carrying only a connection and execution
 * context, with no stop address or register keys.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * An object that represents the state of execution.
 */
public class HeldInResetStatus extends ExecutionStatus {
 
 HeldInResetStatus(final IConnection connection, final IExecutionContext execContext)
 {
    super(connection, execContext);
    // Sets the held-in-reset flag after the base constructor runs.
    setHeldInReset(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    return new HeldInResetStatus(getConnection(), getExecutionContext());
 }
}
