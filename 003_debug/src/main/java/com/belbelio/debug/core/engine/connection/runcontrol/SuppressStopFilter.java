/*
 * Suppresses every stopped event for a context whose wait-for-stop flag is set in the shared
 * state; SuppressRunFilter clears that flag when the context reports running.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;

/**
 * A filter which suppresses a target stopped event while waiting for a stop.
 */
public class SuppressStopFilter extends AbstractFilter {

    public SuppressStopFilter(ConnectionRunControl control) {
        super(control);
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException {

        boolean suppress = false;

        // The flag is read but never cleared here, so repeated stops stay hidden until the flag is
        // reset.
        if (this.state.waitForStop(event.getExecutionContext()) == true) {
            suppress = true;
        }

        return new ExecutionStatusFilterResult(event, suppress);
    }


}
