/*
 * Handles breakpoint stops during instruction-level stepping. A breakpoint stop that names no
 * breakpoint and is not an unknown-breakpoint stop is turned into a plain stopped status. A hit on
 * a user breakpoint cancels the pending actions and zeroes the instruction and source operation
 * counts. Temporary breakpoints are then deleted when nothing is pending, or re-enabled when more
 * actions remain. Every status other than the rewritten one is returned as it came, paired with
 * false.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.breakpoints.TemporaryBreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class InstructionFilter extends AbstractFilter
{

    public InstructionFilter(ConnectionRunControl control)
    {
        super(control);
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(IExecutionStatus event)
        throws DebugException
    {
        if (event.isStoppedDueToBreakpoint())
        {
            List<IBreakpoint> breakpoints = event.getStopBreakpoints();
            // The rewritten status keeps the connection, context, stop address and register set
            // keys but no longer carries the breakpoint reason.
            if (breakpoints.isEmpty() && !event.isStoppedDueToUnknownBreakpoint())
            {
                return new ExecutionStatusFilterResult(ExecutionStatusFactory.createStoppedStatus(event.getConnection(), event.getExecutionContext(), event.getStopAddress(), event.getRegisterSetKeys()), false);
            }

            IExecutionContext execContext = event.getExecutionContext();
            // A breakpoint counts as a user one unless it is temporary or a marker, so a stop on a
            // temporary and a user breakpoint together still aborts the stepping.
            if (isUserBreakpoint(breakpoints))
            {
                // it appears to have hit a real breakpoint
                // so abort the current stepping action
                state.clearInstructionActions(execContext);
                state.setNumberOfOperations(execContext, 0);
                sourceState.setNumberOfSourceOperations(execContext, 0);
            }
            // After a user-breakpoint hit this is always true, because the actions were just
            // cleared.
            if (!state.hasPendingInstructionActions(execContext))
            {
                // we now should remove all the intermediate breakpoints
                for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints())
                {
                    // Here only the presence of the temporary property is checked, not its value
                    // as in isTemporaryBreakpoint.
                    if (breakpoint.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY))
                    {
                        connection.internalDeleteBreakpoint(breakpoint, execContext);
                        // Also dropped from the disabled set so a later reset does not try to
                        // re-enable it.
                        state.removeDisabledBreakpoint(breakpoint);
                    }
                }
            }
            else
            {
                // there are still more operations to perform.
                // we need to enable any disabled intermediate breakpoints now
                for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints())
                {
                    if (breakpoint.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY))
                    {
                        breakpoint.enable(execContext);
                    }
                }

                for (IBreakpoint bp : breakpoints)
                {
                    // Hitting a temporary breakpoint while actions remain clears the actions, but
                    // the operation counts are kept.
                    if (bp.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY))
                    {
                        // it appears to have hit a temporary breakpoint
                        // so abort the current stepping action
                        state.clearInstructionActions(execContext);
                        break;
                    }
                }
            }
        }
        return new ExecutionStatusFilterResult(event, false);
    }

    private boolean isUserBreakpoint(List<IBreakpoint> breakpoints)
        throws PropertyException, DebugException
    {
        for (IBreakpoint breakpoint : breakpoints)
        {
            if (!isTemporaryBreakpoint(breakpoint))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isTemporaryBreakpoint(IBreakpoint breakpoint)
        throws PropertyException, DebugException
    {
        BreakpointProperties props = breakpoint.getBreakpointProperties();
        // Each property must be both present and true; presence alone is not enough.
        if ((props.contains(TemporaryBreakpointProperties.IS_TEMPORARY) && props.getProperty(TemporaryBreakpointProperties.IS_TEMPORARY)) || (props.contains(BreakpointProperties.MARKER_BREAKPOINT) && props.getProperty(BreakpointProperties.MARKER_BREAKPOINT)))
        {
            return true;
        }
        return false;
    }
}
