package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The interface exposed by an execution state.
 */
public interface IExecutionState
{

 /**
  * Set the address for execution (i.e., the program counter) for the hardware context
  * associated with the given execution context.
  * 
  * @param context
  * @param address
  */
 void setExecutionAddress(@NonNull IExecutionContext context, IAddress address) throws DebugException, RegisterException;

 /**
  * Get the execution address (i.e., the program counter) for the hardware context
  * associated with the given execution context.
  * 
  * @param context
  */
 IAddress getExecutionAddress(@NonNull IExecutionContext context) throws DebugException, RegisterException;

 /**
  * Get the execution address space for the hardware context associated with the given
  * execution context.
  * 
  * @param context
  */
 IAddressSpace getExecutionAddressSpace(@NonNull IExecutionContext context) throws DebugException;

 /**
  * Setting the entry point for the given execution context in this hardware context.
  * 
  * @param context
  * @param address
  */
 void setEntryPoint(@NonNull IExecutionContext context, IAddress address) throws DebugException, RegisterException;
}
