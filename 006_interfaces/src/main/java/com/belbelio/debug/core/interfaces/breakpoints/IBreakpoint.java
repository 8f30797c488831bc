package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.List;

/**
 * Model of all information necessary for any engine to stop the target at a code location.
 */
@DefaultAnnotation(NonNull.class)
public interface IBreakpoint
{
	/**
	 * Takes no execution context, while enable and disable each take one; this signature does not
	 * tie the result to a particular context.
	 */
	public boolean isEnabled() throws DebugException;

	/**
	 * The context must be non-null under the interface-wide NonNull default; a BreakpointException
	 * is itself a DebugException and reports breakpoint-specific failures.
	 */
	public void enable(IExecutionContext execContext) throws DebugException, BreakpointException;

	/**
	 * The same non-null context rule as enable applies; only the condition selection methods
	 * accept a null context.
	 */
	public void disable(IExecutionContext execContext) throws DebugException, BreakpointException;

	/**
	 * Set the breakpoint conditions to select.
	 * 
	 * @param executionContext the execution context, may be <code>null</code>
	 * @param conditionsToSelect
	 * @throws DebugException
	 */
	public void selectConditions(@Nullable IExecutionContext executionContext, List<IBreakpointCondition<?>> conditionsToSelect) throws DebugException;

	/**
	 * Set the breakpoint conditions to deselect.
	 * 
	 * @param executionContext the execution context, may be <code>null</code>
	 * @param conditionsToDeselect
	 * @throws DebugException
	 */
	public void deselectConditions(@Nullable IExecutionContext executionContext, List<IBreakpointCondition<?>> conditionsToDeselect)
		throws DebugException;

	/**
	 * Add a breakpoint condition that can be used to conditionally select this breakpoint.
	 * 
	 * @param condition
	 * @throws DebugException
	 */
	public <T> void addCondition(IBreakpointCondition<T> condition) throws DebugException, PropertyException;

	/**
	 * List the properties that are available to select.
	 * @throws DebugException
	 */
	public List<IBreakpointCondition<?>> listAvailableConditions() throws DebugException;

	/**
	 * List the selected breakpoint conditions.
	 * 
	 * @return the selected breakpoint conditions
	 */
	public List<IBreakpointCondition<?>> listSelectedConditions() throws DebugException;

	/**
	 * Find an available condition.
	 * 
	 * @param key key of the condition property
	 * @return the condition
	 */
	@Nullable <T> IBreakpointCondition<T> findAvailableCondition(PropertyKey<T> key) throws DebugException;

	/**
	 * Find an selected condition.
	 * 
	 * @param key key of the condition property
	 * @return the condition
	 */
	@Nullable <T> IBreakpointCondition<T> findSelectedCondition(PropertyKey<T> key) throws DebugException;
	
	/**
	 * Gets the breakpoint properties associated with the breakpoint.
	 * @return the breakpoint properties
	 */
	public BreakpointProperties getBreakpointProperties();
}
