/*
 * A run-control stop filter that decides whether a breakpoint stop came from a vector signal that
 * should not halt execution. For each stop breakpoint it checks every registered signal. A signal
 * matches when the breakpoint has that signal's break condition selected. A matching signal may
 * log a message, and if any matching signal has its stop flag off, the event is marked as
 * suppressed.
 */
package com.belbelio.debug.os.baremetal.vectors;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;

public class VectorSignalFilter implements IExecutionStatusFilter
{
    private static final Log log = LogFactory.getLog(VectorSignalFilter.class);
    private IConnection connection;

    public VectorSignalFilter(final IConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(final IExecutionStatus event) throws DebugException
    {
        // Starts false, so stops not caused by breakpoints pass through unchanged.
        boolean suppress = false;

        // Check whether stopped due to breakpoint
        if (event.isStoppedDueToBreakpoint())
        {
            ISignalControl signalControl = this.connection.getSignalControl();
            try
            {
                // For each breakpoint that caused the status event
                for (IBreakpoint breakpoint : event.getStopBreakpoints())
                {
                    // There is no early exit, so every matching signal still logs its message
                    // after suppression is decided.
                    for (ISignal signal : signalControl.listSignals())
                    {
                        if (continueRunningAfterBreakOnSignal(event.getExecutionContext(), breakpoint, signal))
                        {
                        	// Whether to suppress the status event
                        	suppress = true;
                        }
                    }
                }
            }
            catch (DebugException e)
            {
                // A lookup failure is logged, and the event is returned with whatever suppress
                // value was reached before the failure.
                log.error(new DebugException(Messages.UNABLE_TO_FIND_STOP_REASON, e));
            }
        }

        return new ExecutionStatusFilterResult(event, suppress);
    }

    private boolean continueRunningAfterBreakOnSignal(IExecutionContext execContext, IBreakpoint breakpoint,
            ISignal signal) throws DebugException
    {
        SignalProperties sigProps = signal.getProperties();
        // Signals without a break condition cannot be tied to a breakpoint and never match.
        if (!sigProps.contains(SignalProperties.BREAK_CONDITION))
        {
            return false;
        }

        // Get the reason for the breakpoint stop
		PropertyKey<Object> breakProp = sigProps.getProperty(SignalProperties.BREAK_CONDITION);
		IBreakpointCondition<Object> breakCond = breakpoint.findSelectedCondition(breakProp);

        // No selected condition means this breakpoint was not set up for this signal.
        if (breakCond == null)
        {
            return false;
        }

        // The message below is logged whether or not the signal stops, as long as PRINT_MESSAGE is
        // true.
        final boolean stop = signal.stopOnSignal();

        // See if we should print message
        if (sigProps.contains(SignalProperties.PRINT_MESSAGE)
                && sigProps.getProperty(SignalProperties.PRINT_MESSAGE))
        {
            IFormattedMessage message;
            // The signal's own printer builds the message from the connection and context;
            // otherwise a generic message with the signal id is used.
            if (sigProps.contains(SignalProperties.SIGNAL_PRINTER))
            {
                ISignalPrinter sigPrinter = sigProps.getProperty(SignalProperties.SIGNAL_PRINTER);
                message = sigPrinter.getMessage(this.connection, execContext);
            }
            else
            {
                message = Messages.SIGNAL_OCCURRED.format(signal.getId());
            }

            log.info(message);
        }

        // Example: a matching signal with PRINT_MESSAGE true and stop false logs its message and
        // returns true, which suppresses the event. With stop true it logs and returns false, and
        // the event stands unless another matching signal has stop false.
        if (stop)
        {
            return false;
        }
        
        return true;
    }

}
