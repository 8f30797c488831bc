/*
 * Stopped status for a stop caused by a signal, adding the signal or stop reason number to the
 * stop address and register keys of the base class.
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
public class SignalStatus extends StoppedStatus {
 
 SignalStatus(final IConnection connection, final IExecutionContext execContext, ILazyableAddress address, int signal, List<RegisterSetKey> keys)
 {
    super(connection, execContext, address, keys);
    setStoppedDueToSignal(true);
    // Keeps the software signal or hardware stop reason number that toString and createCopy read
    // back.
    setStopSignalNumber(signal);
 }

 @Override
 public String toString()
 {
  // For signal 5 this appends ": 5" to the stopped text, which may already end with the stop
  // address.
  return super.toString() + ": " + getStopSignalNumber();  
 }
 
 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    return new SignalStatus(getConnection(), getExecutionContext(), getStopAddress(), getStopSignalNumber(), getRegisterSetKeys());
 }
}
