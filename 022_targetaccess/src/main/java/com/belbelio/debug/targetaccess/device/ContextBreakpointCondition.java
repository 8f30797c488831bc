package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.math.Sets;

import java.util.List;
import java.util.Set;

/**
 * Context breakpoint condition.
 */
@SuppressWarnings("deprecation")
public class ContextBreakpointCondition extends BreakpointCondition<Long>
{

	/**
	 * These are the address conditions of hardware breakpoints and watchpoints, and a context
	 * condition is valid only alongside one of them. ContextIDBreakpointOption keeps the same four
	 * keys, and the two sets must stay in step.
	 */
	private static final Set<PropertyKey<?>> BREAKPOINT_TYPE_CONDITIONS = Sets.makeSet((PropertyKey<?>[]) new PropertyKey[] {
		BreakpointConditions.DATA_ACCESS_ADDRESS,
		BreakpointConditions.DATA_READ_ADDRESS,
		BreakpointConditions.DATA_WRITE_ADDRESS,
		BreakpointConditions.HARDWARE_EXECUTION_ADDRESS
	});

	/**
	 * The constructor.
	 * 
	 * @param key the key
	 * @param value the value
	 */
	public ContextBreakpointCondition(PropertyKey<Long> key, Long value)
	{
		super(key, value);
	}

	/**
	 * Additional validation of the breakpoint condition in the context of a specific connection, execution context and breakpoint.
	 * 
	 * @param connection the target connection on which the breakpoint will be created
	 * @param execContext the execution context onto which the breakpoint will be created
	 * @param breakpoint the breakpoint
	 * @throws DebugException thrown if the breakpoint is invalid
	 */
	@Override
	public void validate(IConnection connection, IExecutionContext execContext, IBreakpoint breakpoint) throws DebugException
	{
		// Validation checks the breakpoint's other conditions, not this condition's own value.
		List<IBreakpointCondition<?>> conditions = breakpoint.listSelectedConditions();

		if (!isRequiredBreakpointTypeCondition(conditions))
		{
			throw new BreakpointException(Messages.ONLY_HW_BREAKPOINT_ALLOWED_FOR_CONTEXT);
		}
	}

	/**
	 * @return true if any of the conditions is a hardware address condition
	 */
	private boolean isRequiredBreakpointTypeCondition(List<IBreakpointCondition<?>> conditions) throws DebugException
	{
		// A null or empty list counts as having no hardware condition, so validation fails.
		if (conditions != null)
		{
			for (IBreakpointCondition<?> condition : conditions)
			{
				// Keys are compared by set membership, and a single match is enough.
				if (BREAKPOINT_TYPE_CONDITIONS.contains(condition.getKey()))
				{
					return true;
				}
			}
		}

		return false;
	}

}
