package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Breakpoint option specification.
 */
public interface IBreakpointOption<T>
{

	/**
	 * Get the option name.
	 */
	public String getOptionName();

	/**
	 * Get the option message.
	 */
	public IMessage getOptionMessage();

	/**
	 * Get the option description
	 */
	public IFormattedMessage getOptionDescription();

	/**
	 * Get the property key to match against. When setting and getting the property, this typed value
	 * will be used to enforce the correct type.
	 */
	public PropertyKey<T> getKey();

	/**
	 * Construct a parameter
	 * 
	 * @param propertyName
	 */
	public IUserBreakpointParameter<T> createParameter(String propertyName);

}
