package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IParameter;

/**
 * Class representing a string parameter
 * 
 *
 */
public class StringParameter
	extends
		AbstractStringParameter
{
	/**
	 * Create a string parameter with a default value
	 * @param name
	 * @param defaultValue
	 * @param description
	 * @param id
	 */
	StringParameter(String name, String defaultValue, String description, String id)
	{
		// This constructor passes a null rvcTag.
		this(name, defaultValue, description, id, null);
	}
	
	/**
	 * Create a string parameter with a default value
	 * @param name
	 * @param defaultValue
	 * @param description
	 * @param id
	 * @param rvcTag
	 */
	public StringParameter(String name, String defaultValue, String description, String id, String rvcTag)
	{
		// The superclass takes description before defaultValue, the reverse of this constructor's
		// order.
		super(name, description, defaultValue, id, rvcTag);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParameterType getParameterType()
	{
		return IParameter.ParameterType.STRING;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// For example: "Parameter 'p' has default value d".
		return "Parameter '" + getName() + "' has default value " + getDefaultValue();
	}
}
