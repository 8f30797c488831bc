/*
 * A filter named "threads" that accepts user threads and kernel threads alike. A null context is
 * rejected, and the description comes from the localised messages.
 */
package com.belbelio.debug.core.engine.execution;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;

/**
 * Filters contexts such that only threads are returned.
 *
 */
public class ThreadExecutionContextFilter implements IExecutionContextFilter {

    @Override
    public String getName() {
        return "threads";
    }

    public String getDescription() {
        return Messages.THREAD_FILTER_THREAD_DESCRIPTION.format().getLocalisedValue();
    }

    public boolean returnContext(IExecutionContext execContext) {
        // Null is rejected first so that the two getKind calls below never run on a null
        // reference.
        if (execContext == null) {
            return false;
        }

        // This is the only built-in filter that accepts two kinds; a context of any other kind is
        // rejected.
        if (execContext.getKind() == ExecutionContextKind.USER_THREAD
                || execContext.getKind() == ExecutionContextKind.KERNEL_THREAD) {
            return true;

        } else {
            return false;
        }
    }

}
