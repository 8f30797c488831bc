package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.List;

/**
 * Every parameter and return is non-null by default; only addCapabilities accepts a null context,
 * and clear takes the breakpoint alone with no context.
 */
@DefaultAnnotation(NonNull.class)
public interface IBreakpointSupport
{
	/**
	 * Add underlying capabilities for breakpoint.
	 *
	 * @param context the execution context - or <code>null</code> if none
	 * @throws DebugException
	 */
	public void addCapabilities(@Nullable IExecutionContext context, IBreakpoint breakpoint) throws DebugException;

	/**
	 * Set a breakpoint.
	 * 
	 * @param breakpoint the breakpoint
	 * @param execContext the execution context
	 * @throws DebugException
	 */
	public void set(IBreakpoint breakpoint, IExecutionContext execContext) throws DebugException;

	/**
	 * Clear a breakpoint.
	 * 
	 * @throws DebugException
	 */
	public void clear(IBreakpoint breakpoint) throws DebugException;

	/**
	 * List any command line options that are supported in addition by this breakpoint method.
	 */
	public List<IBreakpointOption<?>> listCommandLineOptions();
}
