/*
 * Breakpoint stop filter for step-out. A stop is allowed only once the stack context reports that
 * the context's current top frame has returned to the caller frame given at construction.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public final class StepoutStopFilter implements IBreakpointStopFilter
{

	/**
	 * Frame the step-out must return to; fixed for the life of the filter.
	 */
	private IStackFrame caller;

	public StepoutStopFilter(IStackFrame caller)
	{
		this.caller = caller;
	}

	@Override
	public boolean shouldStop(
	    IConnection connection,
	    IExecutionContext execContext,
	    IBreakpoint bp
	) throws DebugException {
		IStackWalker stackWalker =
		    connection.getStackContext().getStackWalker();
		// The stack is walked afresh on every hit, so recursion or frames deeper than the caller
		// keep the breakpoint from stopping.
		IStackFrame topStackFrame = stackWalker.getTopStackFrame(execContext);

		return connection.getStackContext().returnedToStackFrame(topStackFrame, this.caller);
	}

	public boolean hasSideEffects() {
		return false;
	}

	public boolean isTransient() {
		return false;
	}

}
