/*
 * Decides whether a breakpoint hit should stop by checking the breakpoint's selected
 * execution-context condition. A hit counts only on a listed context, and a breakpoint without
 * that condition stops on any context.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collection;

/**
 * Will restrict a breakpoint to only stop when
 * particular execution contexts are stopped in
 */
public class ExecutionContextBreakpointStopFilter implements IBreakpointStopFilter {

	@Override
	public boolean shouldStop(IConnection connection, IExecutionContext execContext, IBreakpoint bp) throws DebugException {
		@SuppressWarnings("unchecked")
		IBreakpointCondition<Collection<IExecutionContext>> contextsCondition = bp.findSelectedCondition(BreakpointConditions.EXEC_CONTEXTS);
		// No selected condition means no restriction. For example, a condition listing cores 0 and
		// 1 makes a hit on core 2 return false.
		if (contextsCondition != null) {
			Collection<IExecutionContext> hwContexts = contextsCondition.getValue();
		
			if (!hwContexts.contains(execContext)) {
				return false;
			}
		}		
		return true;
	}

	@Override
	public boolean hasSideEffects() {
		// The check only reads the breakpoint's condition, so it changes nothing.
		return false;
	}

	@Override
	public boolean isTransient() {
		return true;
	}
}
