package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base class for implementations of setting. A typical setting will extend
 * one of the intermediate derived classes, (e.g., BooleanSetting,
 * IntegerSetting, StringSetting), but those who need finer control over
 * representation should be able to extend this.
 */
public abstract class AbstractSetting implements ISetting
{

	/**
	 * The names of the setting and any synonyms. By convention the first name
	 * in this list is expected to be the canonical name of the setting. The
	 * list is expected to contain at least one element.
	 *
	 */
	private final List<String> names;

	/**
	 * The key is stored as given with no null check.
	 */
	private final SettingKey<? extends ISetting> key;

	/**
	 * Constructs an abstract setting.
	 *
	 * @param key
	 *            The key for this setting. This is primarily intended to allow
	 *            settings to be stored as an element of a {@link Properties}
	 *            object, although it may be used for other purposes.
	 * @param name
	 *            The name of the setting. This will be used as the first
	 *            element in the list returned by {@link #getSynonymNames()}.
	 * @param synonyms
	 *            Any synonyms for the setting - this may be empty.
	 */
	@Nonnull
	public AbstractSetting(SettingKey<? extends ISetting> key, String name, String... synonyms)
	{
		this.key = key;

		// If there are synonyms, build a list of names including the
		// primary and each of its synonyms; otherwise just use a singleton.
		if (synonyms.length == 0)
		{
			names = Collections.singletonList(name);
		}
		else
		{
			final List<String> nameList = new ArrayList<>(1 + synonyms.length);

			nameList.add(name);

			for (final String synonym : synonyms)
			{
				nameList.add(synonym);
			}

			// The list is wrapped read-only so getSynonymNames can return the field directly. The
			// singleton branch is also immutable.
			names = Collections.unmodifiableList(nameList);
		}
	}

	/**
	 * Arguments are joined with single spaces and parsed as one string, so ["a", "b"] becomes "a
	 * b". An empty list becomes "", which the boolean and integer subclasses reject as a missing
	 * parameter.
	 */
	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, List<String> input) throws SettingsException
	{
		final StringBuilder b = new StringBuilder();
		String separator = ""; //$NON-NLS-1$
		for (String s : input)
		{
			b.append(separator);
			b.append(s);
			separator = " "; //$NON-NLS-1$
		}
		return setParseFromString(execContext, b.toString());
	}

	@Override
	public SettingKey<? extends ISetting> getKey()
	{
		return key;
	}

	@Override
	public String getName()
	{
		// Element 0 is always the constructor's name argument, never a synonym.
		return names.get(0);
	}

	@Override
	public List<IFormattedMessage> unset(IExecutionContext execContext) throws SettingsException
	{
		// By default unset does not throw and leaves the value unchanged. It only returns a
		// cannot-be-unset message.
		return Collections.singletonList(Messages.SETTING_CANNOT_BE_UNSET.format(getName()));
	}

	@Override
	public List<String> getSynonymNames()
	{
		return names;
	}

	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public boolean isSettable()
	{
		return true;
	}

	@Override
	public boolean isShowable()
	{
		return true;
	}
}
