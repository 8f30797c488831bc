/*
 * Logs where a target stopped when a breakpoint stopped it. observeEvent keeps only consistent
 * state-change events and passes each stopped execution status to observeStoppedEvent. That method
 * logs the stop address at info level for breakpoint stops only, and logs a failed address read as
 * an error instead of throwing it.
 */
package com.belbelio.debug.interpreter.cmm;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * This class is used by the CMM Interpreter to observe execution state changed events.
 *
 */
public class ExecutionStateChangedEventObserver implements IEventObserver<ExecutionStateChangedEvent>
{
    private static final Log log = LogFactory.getLog(ExecutionStateChangedEventObserver.class);

    @Override
    public void observeEvent(ExecutionStateChangedEvent event)
    {
        // Only handles consistent stopped events.
        if (event.isConsistentState())
        {
            // One event can carry several execution contexts, so each stopped one is handled
            // separately and may add its own log line.
            for (IExecutionStatus executionStatus : event.getExecutionContextExecutionStatuses())
            {
                if (executionStatus.isStopped())
                {
                    observeStoppedEvent(executionStatus);
                }
            }
        }
    }

    public void observeStoppedEvent(IExecutionStatus event)
    {
        // If execution has stopped due to a breakpoint log this to say that we're done.
        if (event.isStoppedDueToBreakpoint())
        {
            try
            {
                IAddress addr = event.getStopAddress().getAddress();

                // A null address is skipped, so nothing is logged for that stop.
                if (addr != null)
                {
                    log.info(Messages.EXECUTION_STOPPED_AT_BREAKPOINT.format(addr));
                }
            }
            catch (DebugException e)
            {
                // The error is logged and not rethrown, so the observer returns normally.
                log.error(new DebugException(Messages.UNABLE_TO_READ_STOPPED_ADDRESS, e));
            }
        }
    }
}
