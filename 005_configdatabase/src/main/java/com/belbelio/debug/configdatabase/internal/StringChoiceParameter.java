/*
 * A string parameter limited to a set of named choices, each mapping a choice name to its string
 * value. Choices are added one at a time with addChoice. getChoices lists the names, and getValue
 * turns a name into its value, throwing ConfigDatabaseException for an unknown name. The parameter
 * carries no description.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IEnumParameter;
import com.belbelio.debug.configdatabase.interfaces.IParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a string choice parameter
 * 
 *
 */
class StringChoiceParameter
	extends
		AbstractStringParameter
	implements
		IEnumParameter<String>
{
    /**
     * Created by the first addChoice call and null until then; toString checks for that case.
     */
    private Map<String, String> choices;
    
    
    /**
     * Create a string parameter with a default value
     * @param name
     * @param defaultValue
     * @param id
     */
	StringChoiceParameter(String name, String defaultValue, String id)
	{
		this(name, defaultValue, id, null);
	}
	
	/**
	 * 
	 * @param name
	 * @param defaultValue
	 * @param id
	 * @param rvcTag
	 */
	StringChoiceParameter(String name, String defaultValue, String id, String rvcTag)
	{
		super(name, null, defaultValue, id, rvcTag);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParameterType getParameterType()
	{
		return IParameter.ParameterType.STRING_CHOICE;
	}


	/**
	 * Add a named choice and its value
	 */
    public void addChoice(String name, String value)
    {
        if (choices == null) choices = new HashMap<String, String>();
        // Adding a name again replaces its earlier value.
        choices.put(name, value);
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
    public Iterable<String> getChoices()
    {
        // Names come back in HashMap key order, not in the order they were added.
        return choices.keySet();
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getValue(String name) throws ConfigDatabaseException
    {
        // Because containsKey is tested first, a choice stored with a null value returns null
        // instead of raising the exception.
        if (!choices.containsKey(name)) throw new ConfigDatabaseException(Messages.STRING_CHOICE_NO_VALUE_ERROR.format(name));
        return choices.get(name);
    }

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("Parameter '");
		b.append(getName());
		b.append("' has value ");
		b.append(getDefaultValue());
		
		if(choices!=null)
		{
		    b.append(" (choices are ");
		    b.append(choices.toString());
		}
		else
		{
			b.append(" (no choices have been defined");
		}
		
		b.append(")");
		
		return b.toString();
	}
}
