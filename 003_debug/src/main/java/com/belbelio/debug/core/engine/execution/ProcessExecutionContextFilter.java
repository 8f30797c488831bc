/*
 * A filter named "processes" that accepts only contexts of kind USER_PROCESS. A null context is
 * rejected, and the description comes from the localised messages.
 */
package com.belbelio.debug.core.engine.execution;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;

/**
 * Filters contexts such that only processes are returned.
 *
 */
public class ProcessExecutionContextFilter implements IExecutionContextFilter {

    @Override
    public String getName() {
        return "processes";
    }

    public String getDescription() {
        return Messages.THREAD_FILTER_PROCESS_DESCRIPTION.format().getLocalisedValue();
    }

    public boolean returnContext(IExecutionContext execContext) {
        // This guard runs first, so a null entry is turned away before getKind would throw.
        if (execContext == null) {
            return false;
        }

        // Any other kind is rejected, including CORE and both thread kinds.
        if (execContext.getKind() == ExecutionContextKind.USER_PROCESS) {
            return true;

        } else {
            return false;
        }
    }

}
