package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * A filter which can suppress a target running event.
 */
public class SuppressRunFilter extends AbstractFilter {

    public SuppressRunFilter(ConnectionRunControl control) {
        super(control);
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException {

        // Any running event clears wait-for-stop, so SuppressStopFilter stops suppressing once the
        // target runs again.
        IExecutionContext execContext = event.getExecutionContext();
        boolean suppress = false;

        // stop waiting for a stop event
        this.state.setWaitForStop(execContext, false);

        // if we should suppress, reset the flag and set suppress event so we don't
        // keep on seeing this event.
        if (this.state.suppressRunningEvent(execContext) == true) {
            // The suppression is one-shot: the flag covers exactly one running event, and later
            // running events are reported.
            this.state.setSuppressRunningEvent(execContext, false);
            suppress = true;
        }

        return new ExecutionStatusFilterResult(event, suppress);
    }

}
