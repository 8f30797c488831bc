package com.belbelio.debug.core.engine.execution;

import com.belbelio.debug.core.interfaces.target.operatingsystem.AbstractExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Execution context marker used to indicate "no context".
 */
public class NullExecutionContext {

    /**
     * Constant singleton instance for use as the execution context
     */
    public static final IExecutionContext NULL_CONTEXT =
            new AbstractExecutionContext(0L, ExecutionContextKind.CORE, null) {
            };

}
