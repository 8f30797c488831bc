package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * An object used to store the result of executed tasks on the running target.
 */
class StoppedUnknownBreakpointStatus extends StoppedBreakpointStatus {
 
 /**
  * Constructor for an unknown breakpoint stopped status.
  * 
  * @param connection
  * @param execContext
  * @param address
  * @param breakpoints
  * @param keys
  */
 StoppedUnknownBreakpointStatus(final IConnection connection, final IExecutionContext execContext, @NonNull ILazyableAddress address, List<IBreakpoint> breakpoints, List<RegisterSetKey> keys)
 {
    super(connection, execContext, address, breakpoints, keys);
    // The superclass has already set the breakpoint flag. An unknown breakpoint stop therefore
    // reports true for both isStoppedDueToBreakpoint and isStoppedDueToUnknownBreakpoint.
    setStoppedDueToUnknownBreakpoint(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // The superclass constructor turns a null list into an empty one, so the breakpoint list is
    // never null here.
    return new StoppedUnknownBreakpointStatus(getConnection(), getExecutionContext(), getStopAddress(), getStopBreakpoints(), getRegisterSetKeys());
 }
}
