package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.math.Sets;

import java.util.List;
import java.util.Set;

/**
 * Context ID breakpoint option.
 * 
 */
public class ContextIDBreakpointOption extends LongBreakpointOption
{
	/** Context ID breakpoint option identifier. */
	private static final String NAME = "context";

	/**
	 * The constructor.
	 */
	public ContextIDBreakpointOption()
	{
		// The description is formatted once here and reused for the life of the option.
		super(NAME, Messages.ONLY_FOR_CONTEXT, BreakpointConditions.CONTEXT_ID, Messages.BP_CAP_CONTEXT_ID_DESCRIPTION.format());
	}

	/**
	 * Returns a new parameter that wraps the value.
	 * 
	 * @return a new parameter that wraps the value
	 */
	@Override
	public IUserBreakpointParameter<Long> createParameter(String value)
	{
		// Each call wraps the raw string in a new parameter bound to this option.
		return new ContextIDBreakpointParameter(this, value);
	}

	/**
	 * Context ID breakpoint parameter.
	 * 
	 * <p>Only hardware (watchpoints and address breakpoints) breakpoints are supported in combination with this option.
	 */
	private static class ContextIDBreakpointParameter extends LongUserBreakpointParameter
	{
		/**
		 * The constructor.
		 * 
		 * @param option the option
		 * @param value the value
		 */
		public ContextIDBreakpointParameter(BreakpointOption<Long> option, String value)
		{
			super(option, value);
		}

		/**
		 * These must be the same keys as in ContextBreakpointCondition, so the parameter check and
		 * the condition check agree.
		 */
		private static final Set<PropertyKey<IAddress>> SUITABLE_CONDITIONS = Sets.makeSet((PropertyKey<IAddress>[]) new PropertyKey[] {
			BreakpointConditions.DATA_ACCESS_ADDRESS,
			BreakpointConditions.DATA_READ_ADDRESS,
			BreakpointConditions.DATA_WRITE_ADDRESS,
			BreakpointConditions.HARDWARE_EXECUTION_ADDRESS
		});

		/**
		 * Validates this breakpoint parameter in the context of the provided combination of address keys, raising a {@link DebugException} with an
		 * appropriate error message if invalid.
		 * 
		 * @param addressKeys the address keys
		 * @throws DebugException if invalid
		 */
		@Override
		public void validate(List<PropertyKey<IAddress>> addressKeys) throws DebugException
		{
			// A null list is treated like a list with no address keys and gets the same error.
			if (addressKeys == null)
			{
				throw new DebugException(Messages.CONTEXT_ID_BP_ONLY_HW);
			}

			// Any one suitable key is enough. For example, [DATA_WRITE_ADDRESS] passes, while an
			// empty list or one holding none of the four keys fails.
			for (PropertyKey<IAddress> condition : SUITABLE_CONDITIONS)
			{
				if (addressKeys.contains(condition))
				{
					return;
				}
			}

			throw new DebugException(Messages.CONTEXT_ID_BP_ONLY_HW);
		}
	}

}
