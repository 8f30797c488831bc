package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Breakpoint control interface.
 */
@DefaultAnnotation(NonNull.class)
public interface IBreakpointControl
{
	/**
	 * Create a new untracked breakpoint - this returns an IBreakpoint that should <b>not</b> be
	 * recorded in the user breakpoint manager.
	 * 
	 * @return the breakpoint
	 * @throws DebugException
	 * @throws BreakpointException
	 */
	public IBreakpoint createUntrackedBreakpoint(IExecutionContext context) throws DebugException, BreakpointException;

	/**
	 * Create a new breakpoint.
	 * 
	 * @param context the breakpoint context, may be <code>null</code>
	 * @return the breakpoint
	 * @throws DebugException
	 * @throws BreakpointException
	 */
	public IBreakpoint createBreakpoint(@Nullable IExecutionContext context) throws DebugException, BreakpointException;

	/**
	 * Delete a breakpoint and free underlying resources.
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 * @throws BreakpointException
	 */
	public void deleteBreakpoint(IBreakpoint breakpoint, IExecutionContext context) throws DebugException, BreakpointException;

	/**
	 * List breakpoints that were created.
	 * 
	 * @throws DebugException
	 */
	public List<IBreakpoint> listBreakpoints() throws DebugException;

	/**
	 * Create an instruction breakpoint
	 * 
	 * @param address the target address
	 * @param instructionSet the instruction set use, may be <code>null</code> for default
	 * @throws DebugException
	 * @throws BreakpointException
	 */
	public IBreakpoint createInstructionBreakpoint(IExecutionContext context, IAddress address, @Nullable IInstructionSet instructionSet)
		throws DebugException, BreakpointException;

	/**
	 * List the options that can be supported for creating breakpoints
	 * 
	 * @return listed options that can be passed
	 */
	public List<IBreakpointOption<?>> listBreakpointOptions() throws DebugException;

}
