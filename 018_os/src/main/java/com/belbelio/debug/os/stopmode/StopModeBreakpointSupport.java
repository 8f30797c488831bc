/*
 * Breakpoint support for stop mode that only adds an execution-context condition, with a null
 * value, to each breakpoint. Setting and clearing a breakpoint need no extra work, and no
 * command-line options are offered.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;

import java.util.Collections;
import java.util.List;

public class StopModeBreakpointSupport implements IBreakpointSupport
{
	public void addCapabilities(IExecutionContext execContext, IBreakpoint breakpoint)
			throws DebugException
	{
		// Limit the breakpoint to a set of execution contexts
		breakpoint.addCondition(new BreakpointCondition(BreakpointConditions.EXEC_CONTEXTS, null));
	}
	
	public void set(IBreakpoint breakPoint, IExecutionContext execContext) throws DebugException
	{
		// no additional action required
	}
	
	public void clear(IBreakpoint breakPoint) throws DebugException
	{
		// no additional action required
	}

	/**
	 * Collections.emptyList() is immutable, so callers cannot add options to the returned list.
	 */
	public List<IBreakpointOption<?>> listCommandLineOptions()
	{
		return Collections.emptyList();
	}
}
