package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Setting text is parsed from synonyms or integers, but the value is always reported as canonical
 * "true" or "false".
 */
public abstract class AbstractBooleanSetting extends AbstractSetting implements IBooleanSetting
{
	/**
	 * Constructor
	 *
	 * @param key
	 * @param name
	 */
	public AbstractBooleanSetting(SettingKey<? extends IBooleanSetting> key, String name)
	{
		super(key, name);
	}

	// accepted synonyms for true
	private static final String[] trueStrings =
	{
		"on", "true", "yes", "1" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	};

	// accepted synonyms for false
	private static final String[] falseStrings =
	{
		"off", "false", "no", "0" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	};

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		// The synonym used to set the value is never kept: "yes" reads back as "true".
		return Boolean.toString(getValue(execContext));
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		return setValue(execContext, parseBoolean(input));
	}

	private boolean parseBoolean(@Nonnull String expression) throws SettingsException
	{
		// Empty input is rejected with the setting's name rather than read as false. Null input is
		// not handled here.
		if (expression.isEmpty())
		{
			throw new SettingsException(Messages.NO_PARAMETER_SPECIFIED.format(getName()));
		}

		// test the input against synonyms for true first
		for (String s : trueStrings)
		{
			if (s.equalsIgnoreCase(expression))
			{
				return true;
			}
		}

		// now try synonyms for false
		for (String s : falseStrings)
		{
			if (s.equalsIgnoreCase(expression))
			{
				return false;
			}
		}

		// The integer parser accepts hex and octal and keeps only the low 32 bits. "0x10" and "-1"
		// give true, but "0x100000000" masks to 0 and gives false. Its error is replaced by the
		// not-boolean message.
		try
		{
			// input cannot be matched against true/false string synonyms,
			// the next step is to consider it as a number
			final int value = AbstractIntegerSetting.parseInt(expression, getName());
			return value != 0;
		}
		catch (SettingsException e)
		{
			// could not be interpreted as a number
			// throw exception for invalid expression
			throw new SettingsException(Messages.EXPRESSION_NOT_BOOLEAN.format(expression));
		}
	}

}
