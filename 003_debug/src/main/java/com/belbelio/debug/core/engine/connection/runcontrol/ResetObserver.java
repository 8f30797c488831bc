/*
 * On a reset of a context, clears its source and instruction stepping state and zeroes both
 * operation counts. Each breakpoint recorded as disabled is then re-enabled and its enable/disable
 * notification turned back on, and the disabled set is emptied.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Set;

public class ResetObserver implements IEventObserver<ResetEvent>
{
    /**
     * Taken from the control at construction, so resets act on the same state objects the
     * run-control filters use.
     */
    private SourceState sourceState;
    private ConnectionRunControlState state;

    public ResetObserver(ConnectionRunControl control)
    {
        sourceState = control.sourceState;
        state = control.state;
    }

    @Override
    public void observeEvent(ResetEvent event)
    {
        IExecutionContext execContext = event.getExecutionContext();
        sourceState.setNumberOfSourceOperations(execContext, 0);
        sourceState.setStepUntilObservationPoint(execContext, false);
        state.clearInstructionActions(execContext);
        state.setNumberOfOperations(execContext, 0);

        Set<IBreakpoint> disabled = state.getDisabledBreakpoints();
        for (IBreakpoint bp : disabled)
        {
            // Failures are ignored for each breakpoint so the rest are still processed; the set is
            // cleared afterwards either way, so a breakpoint that failed here is no longer tracked
            // as disabled.
            try
            {
                bp.enable(execContext);
            }
            catch (DebugException de)
            {
                //ignore
            }        
            try
            {
                bp.getBreakpointProperties().setNotifyOnEnableDisable(true);
            }
            catch (PropertyException pe)
            {
                //ignore
            }        
        }
        // Clearing is done after the loop so the set is not changed while it is being iterated.
        state.clearDisabledBreakpoints();
    }
}
