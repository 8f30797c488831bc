package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Breakpoint option.
 *
 * @param <T> of generic type T
 */
public abstract class BreakpointOption<T> implements IBreakpointOption<T>
{

	/**
	 * All four parts are fixed at construction and returned as given. None of them is checked for
	 * null.
	 */
	private final String optionName;
	private final IMessage message;
	private final PropertyKey<T> key;
	private final IFormattedMessage description;

	/**
	 * The constructor.
	 * 
	 * @param optionName the option name
	 * @param message the message
	 * @param key the key
	 * @param description the description
	 */
	public BreakpointOption(String optionName, IMessage message, PropertyKey<T> key, IFormattedMessage description)
	{
		this.optionName = optionName;
		this.message = message;
		this.key = key;
		// The description arrives already formatted. ContextIDBreakpointOption, for example,
		// formats it once in its constructor.
		this.description = description;
	}

	/**
	 * Returns the name of this option, e.g.,
	 * "context".
	 * 
	 * @return the option name
	 */
	@Override
	public String getOptionName()
	{
		return optionName;
	}

	/**
	 * Retrieves the message to display when describing this breakpoint option.
	 * 
	 * @return the message
	 */
	@Override
	public IMessage getOptionMessage()
	{
		return message;
	}

	/**
	 * Returns the property key of this option.
	 * 
	 * @return the key
	 */
	@Override
	public PropertyKey<T> getKey()
	{
		return key;
	}

	/**
	 * Retrieves the full description of this option.
	 * 
	 * @return the option description
	 */
	public IFormattedMessage getOptionDescription()
	{
		return description;
	}

}
