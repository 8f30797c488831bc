package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Breakpoint condition of a generic breakpoint.
 */
@DefaultAnnotation(NonNull.class)
public interface IBreakpointCondition<T>
{
	/**
	 * Get the property key for this condition
	 * 
	 * @throws DebugException
	 */
	public PropertyKey<T> getKey() throws DebugException;

	/**
	 * Get the value of this condition.
	 * 
	 * @throws DebugException
	 */
	public T getValue() throws DebugException;

	/**
	 * Set the value
	 * 
	 * @param parameter
	 * @throws DebugException
	 */
	public void setValue(T parameter) throws DebugException;

	/**
	 * Validate the condition
	 * 
	 * @throws DebugException
	 */
	public void validate(IConnection connection, IExecutionContext execContext, IBreakpoint breakpoint) throws DebugException;
}
