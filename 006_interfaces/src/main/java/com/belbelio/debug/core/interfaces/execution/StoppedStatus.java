/*
 * Base stopped status recording the stop address and register set keys; subclasses call its
 * constructor, then add their own stop reason flag.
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
 * An object used to store the result of executed tasks on a running target.
 * <p>
 * This class does the minimum of what a stopped status can do.
 */
public class StoppedStatus extends ExecutionStatus {
 
 StoppedStatus(final @NonNull IConnection connection, final @NonNull IExecutionContext execContext, final @NonNull ILazyableAddress address, final @NonNull List<RegisterSetKey> keys)
 {
   super(connection, execContext);
   // Sets the stopped flag, then stores the address and keys read back by toString and createCopy.
   setStopped(true);
   setStopAddress(address);
   setRegisterSetKeys(keys);
 }

 @Override
 public String toString()
 {
   try
   {
     ILazyableAddress address = getStopAddress();
     // When getAddress returns null only the base text is printed; otherwise ": " and the address
     // are appended.
     if (address.getAddress() == null)
     {
       return super.toString();
     }
     return super.toString() + ": " + address.getAddress();
   }
   catch (DebugException e)
   {
     // If reading the address throws DebugException, its localized message is printed instead and
     // the exception is not passed on.
     return super.toString() + ": " + e.getLocalizedMessage();
   }  
 }
 
 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
   return new StoppedStatus(getConnection(), getExecutionContext(), getStopAddress(), getRegisterSetKeys());
 }
}
