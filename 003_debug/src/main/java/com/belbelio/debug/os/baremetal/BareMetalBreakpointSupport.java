/*
 * Bare-metal breakpoint support. Its only work is giving each breakpoint an execution-context
 * condition; setting and clearing need no per-breakpoint action, and no command-line options are
 * offered.
 */
package com.belbelio.debug.os.baremetal;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BareMetalBreakpointSupport implements IBreakpointSupport
{

	/**
	 * Each call adds another EXEC_CONTEXTS condition to the given breakpoint, with null as its
	 * value instead of a collection of contexts; the execContext argument is not used.
	 */
	@Override
	public void addCapabilities(IExecutionContext execContext, IBreakpoint breakPoint) throws DebugException
	{
		// Just add a condition for the execution contexts
		breakPoint.addCondition(new BreakpointCondition<Collection<IExecutionContext>>(
				BreakpointConditions.EXEC_CONTEXTS, null));
	}

	/**
	 * No target-side work is done here or in clear, so the breakpoint is left exactly as it was
	 * passed in.
	 */
	@Override
	public void set(IBreakpoint breakPoint, IExecutionContext execContext) throws DebugException
	{
	}

	@Override
	public void clear(IBreakpoint breakPoint) throws DebugException
	{
	}

	@Override
	public List<IBreakpointOption<?>> listCommandLineOptions()
	{
		return Collections.emptyList();
	}

}
