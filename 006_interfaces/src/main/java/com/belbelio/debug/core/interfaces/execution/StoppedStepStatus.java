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
public class StoppedStepStatus extends StoppedStatus {
 
 /**
  * Constructor for a stopped status with an instruction step stop.
  * 
  * @param connection
  * @param execContext
  * @param address
  * @param keys
  */
 StoppedStepStatus(final IConnection connection, final IExecutionContext execContext, ILazyableAddress address, List<RegisterSetKey> keys)
 {
    super(connection, execContext, address, keys);
    // The instruction-step flag is the only state added to the stopped state set by StoppedStatus.
    setStoppedDueToInstructionStep(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // Carries over the stop address and register set keys. A DebugException from getStopAddress
    // means no copy is returned.
    return new StoppedStepStatus(getConnection(), getExecutionContext(), getStopAddress(), getRegisterSetKeys());
 }
}
