package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Each status class shown here sets its defining flag once, in its constructor. Stopped variants
 * also record a stop address and register set keys. The terminated status clears the stopped flag
 * explicitly. The breakpoint variants always give setStopBreakpoints a list, never null. Their
 * createCopy implementations rebuild a new object from the getters that match the constructor
 * arguments. So any flag or value set on the original after construction is not copied, including
 * setStatusChanged, setExecutionContext and setStopBreakpoints. The copy takes whatever
 * getExecutionContext returns at copy time. An implementer adding a new status should override
 * createCopy to return its own class. Otherwise a copy falls back to the parent type and may lose
 * its distinguishing flag. createCopy may throw DebugException when the stop address cannot be
 * obtained.
 */
public interface IExecutionStatus
{

 /**
  * Return the connection associated with this object.
  * 
  * @return
  */
 IConnection getConnection();

 /**
  * Return the context that this object is relative to.
  * 
  * @return
  */
 IExecutionContext getExecutionContext();

 /**
  * Returns if the hardware context execution is progressing.
  * 
  * @return
  */
 boolean isRunning();

 /**
  * Returns if the hardware context execution has stopped.
  * 
  * @return
  */
 boolean isStopped();

 /**
  * Returns if execution was most recently stopped due to a breakpoint.
  * <p>
  * This does not guarantee that there is a breakpoint at the address returned by
  * {@link IExecutionState#getExecutionAddress(IExecutionContext)}.
  * <p>
  * For finding the breakpoints responsible for the stop, {@link #getStopBreakpoints()}
  * can be used.
  * 
  * @return
  */
 boolean isStoppedDueToBreakpoint();

 /**
  * Returns if execution was most recently stopped due to a breakpoint that is not on
  * the agent's breakpoint list.
  * 
  * @return
  */
 boolean isStoppedDueToUnknownBreakpoint();

 /**
  * Returns if execution was most recently stopped due to stepping.
  * 
  * @return
  */
 boolean isStoppedDueToInstructionStep();

 /**
  * Returns if execution was most recently stopped due to a signal.
  * 
  * @return
  */
 boolean isStoppedDueToSignal();

 /**
  * Returns if a program has most recently stopped due to the application end.
  * 
  * @return
  */
 boolean isStoppedDueToApplicationEnd();

 /**
  * Returns if execution was most recently stopped due to a completed function call.
  * 
  * @return
  */
 boolean isStoppedDueToCompletedFunctionCall();

 /**
  * Returns if the program is most recently suspended due to semihosting operation.
  * 
  * @return
  */
 boolean isSuspendedDueToSemihostingOperation();

 /**
  * Returns if a hardware context has been terminated.
  * 
  * @return
  */
 boolean isTerminated();

 /**
  * Returns if a hardware context is powered down.
  * 
  * @return
  */
 boolean isPoweredDown();

 /**
  * Returns if a hardware context is held in reset.
  * 
  * @return
  */
 boolean isHeldInReset();

 /**
  * Returns if a hardware context is paused by user.
  * 
  * @return
  */
 boolean isPaused();

 /**
  * The address at which execution stopped, returning the {@link ILazyableAddress} instance.
  * 
  * @return
  * @throws DebugException
  * 
  * @see IExecutionState#getExecutionAddress(IExecutionContext)
  */
 ILazyableAddress getStopAddress() throws DebugException;

 /**
  * Returns the software signal number, or HW stop reason number.
  *
  * @return
  * @throws DebugException
  */
 int getStopSignalNumber() throws DebugException;

 /**
  * Returns the list of breakpoints that are responsible for breaking execution, if any.
  * <p>
  * If execution was not stopped due to any breakpoint, this may return an empty list.
  * 
  * @return
  */
 List<IBreakpoint> getStopBreakpoints();

 /**
  * Returns if the status has changed in a material way.
  * 
  * @return
  */
 boolean hasStatusChanged();

 /**
  * Indicate if the execution status has changed, or revert back to the previous
  * execution status.
  * 
  * @param changed
  */
 void setStatusChanged(boolean changed);

 /**
  * Create a copy of this status object.
  * 
  * @return
  * @throws DebugException
  */
 IExecutionStatus createCopy() throws DebugException;

 /**
  * Set the list of breakpoints responsible for the stop to the given list.
  * 
  * @param list
  */
 void setStopBreakpoints(List<IBreakpoint> list);

 /**
  * Get the list of {@link RegisterSetKey} instances for all register access within the
  * execution status.
  * 
  * @return
  */
 List<RegisterSetKey> getRegisterSetKeys();

 /**
  * Called to indicate that this execution status instance is now for a different
  * context.
  * <p>
  * This can be useful when passing the execution status instance to functions that
  * might care about what context the execution status is relating to.
  * 
  * @param context
  */
 void setExecutionContext(IExecutionContext context);
}
