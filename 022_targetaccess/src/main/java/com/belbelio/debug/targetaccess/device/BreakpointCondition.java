package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Breakpoint condition.
 *
 * @param <T> of generic type T
 */
public class BreakpointCondition<T> implements IBreakpointCondition<T>
{

	/**
	 * The key is fixed at construction, and only the value can change, through setValue. In this
	 * class validate accepts everything; subclasses override it to reject combinations.
	 */
	private final PropertyKey<T> key;
	private T value;

	/**
	 * The constructor.
	 * 
	 * @param key the key
	 * @param value the value
	 */
	public BreakpointCondition(PropertyKey<T> key, T value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * Retrieves the property key of this condition.
	 * 
	 * @return the key
	 */
	@Override
	public PropertyKey<T> getKey() throws DebugException
	{
		return key;
	}

	/**
	 * Gets the condition value.
	 * 
	 * @return the condition value
	 */
	@Override
	public T getValue() throws DebugException
	{
		return value;
	}

	/**
	 * Sets the condition value.
	 * 
	 * @param value the new condition value
	 */
	@Override
	public void setValue(T value) throws DebugException
	{
		this.value = value;
	}

	/**
	 * Returns a string representation for this object in the form "key=value". This is useful when tracking
	 * breakpoint logs.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// A null key or value is printed as "null", so this never throws for missing parts.
		return key + "=" + value;
	}

	/**
	 * Additional validation of the breakpoint condition in the context of a specific connection, execution context and breakpoint.
	 * 
	 * @param connection the target connection on which the breakpoint will be created
	 * @param execContext the execution context onto which the breakpoint will be created
	 * @param breakpoint the breakpoint
	 * @throws DebugException thrown if the breakpoint is invalid
	 */
	public void validate(IConnection connection, IExecutionContext execContext, IBreakpoint breakpoint) throws DebugException
	{
		// No validations needed
	}

}
