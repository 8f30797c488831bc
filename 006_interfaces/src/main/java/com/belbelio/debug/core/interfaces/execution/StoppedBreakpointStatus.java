/*
 * Stopped status for a stop caused by breakpoints, holding the breakpoints responsible along with
 * the stop address and register keys. One constructor takes a list and the other takes a single
 * breakpoint; both pass an empty list rather than null to setStopBreakpoints, and toString and
 * createCopy read that list back.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An object used to store the result of executed tasks on the running target.
 */
@DefaultAnnotation(NonNull.class)
public class StoppedBreakpointStatus extends StoppedStatus {
 
 /**
  * Constructor for a stopped status with a breakpoint stop.
  * 
  * @param connection
  * @param execContext
  * @param address
  * @param breakpoints
  * @param keys
  */
 StoppedBreakpointStatus(final IConnection connection, final IExecutionContext execContext, ILazyableAddress address, List<IBreakpoint> breakpoints,
                         List<RegisterSetKey> keys)
 {
    super(connection, execContext, address, keys);
    setStoppedDueToBreakpoint(true);
    // A null list is swapped for a new empty list before it is stored.
    if (breakpoints == null)
    {
      breakpoints = new ArrayList<IBreakpoint>();
    }
    setStopBreakpoints(breakpoints);
 }

 /**
  * Wraps one breakpoint in a new list: a breakpoint b gives [b], and null gives an empty list.
  */
 StoppedBreakpointStatus(final IConnection connection, final IExecutionContext execContext, ILazyableAddress address,
                         @Nullable IBreakpoint breakpoint, List<RegisterSetKey> keys)
 {
   super(connection, execContext, address, keys);
   setStoppedDueToBreakpoint(true);
   ArrayList<IBreakpoint> breakpoints = new ArrayList<IBreakpoint>();
   if (breakpoint != null)
   {
     breakpoints.add(breakpoint);
   }
   setStopBreakpoints(breakpoints);
 }
 
 @Override
 public String toString()
 {
  // Appends the list's own text, such as " []" when no breakpoint is recorded.
  return super.toString() + " " + getStopBreakpoints(); 
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // Passes the list returned by getStopBreakpoints, so this call uses the list constructor.
    return new StoppedBreakpointStatus(getConnection(), getExecutionContext(), getStopAddress(), getStopBreakpoints(), getRegisterSetKeys());
 }
}
