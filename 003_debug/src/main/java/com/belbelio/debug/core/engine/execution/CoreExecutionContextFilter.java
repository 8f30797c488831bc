/*
 * A filter named "cores" that accepts only contexts whose kind is CORE, with a localised
 * description. A null context is rejected.
 */
package com.belbelio.debug.core.engine.execution;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;

/**
 * Filters contexts such that only cores are returned.
 *
 */
public class CoreExecutionContextFilter implements IExecutionContextFilter {

    @Override
    public String getName() {
        return "cores";
    }

    public String getDescription() {
        return Messages.THREAD_FILTER_CORE_DESCRIPTION.format().getLocalisedValue();

    }

    public boolean returnContext(IExecutionContext execContext) {
        // Null is checked before getKind is called, so a null entry gives false instead of a
        // NullPointerException.
        if (execContext == null) {
            return false;
        }

        // NullExecutionContext.NULL_CONTEXT is built with kind CORE, so this filter accepts that
        // marker as well.
        if (execContext.getKind() == ExecutionContextKind.CORE) {
            return true;

        } else {
            return false;
        }
    }

}
