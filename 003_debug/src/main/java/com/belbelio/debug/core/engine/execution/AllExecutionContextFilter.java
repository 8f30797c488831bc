/*
 * A filter named "all" that accepts every context it is given, including null, and takes its
 * description from the engine's localised messages.
 */
package com.belbelio.debug.core.engine.execution;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;

/**
 * Filters contexts such that all are returned.
 *
 */
public class AllExecutionContextFilter implements IExecutionContextFilter {

    @Override
    public String getName() {
        return "all";
    }

    public String getDescription() {
        return Messages.THREAD_FILTER_ALL_DESCRIPTION.format().getLocalisedValue();
    }

    /**
     * Unlike the other built-in filters, this one does no null or kind check.
     */
    public boolean returnContext(IExecutionContext execContext) {
        return true;
    }

}
