package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Interface for an individual setting. Each setting has a canonical name and
 * any number of synonyms. Matching of the names and synonyms should be case-
 * insensitive.
 */
public interface ISetting
{
	/**
	 * This key identifies this setting within the settings registry
	 *
	 * @return the settings key
	 */
	public SettingKey<? extends ISetting> getKey();

	/**
	 * @return the canonical name of the setting as returned by the
	 *         {@link #getSynonymNames()} method.
	 */
	public String getName();

	/**
	 * @return the names of the setting in the form of a list where the
	 *         canonical name is the first element - that is, the same value
	 *         returned by the {@link #getName()} method. Synonyms may follow in
	 *         any sequence.
	 */
	public List<String> getSynonymNames();

	/**
	 * Returns the current value of the setting as a string. This may or may not
	 * be the same as the input that was used to set the value. If the input was
	 * given as a Boolean -- or the implementation type is a {@link boolean} --
	 * then this string is expected to be one of the Boolean synonyms used in
	 * the implementation of {@link AbstractBooleanSetting}. If not one of these
	 * values then it is expected to be one of the <i>canonical</i> names. By
	 * using this approach the caller can be sure of the representation of the
	 * setting irrespective of how the setting was made (provided of course that
	 * only the interface in this package was used).
	 *
	 * @return A string representing the current value of the setting.
	 * @throws SettingsException
	 */
	public String getStringValue(IExecutionContext execContext) throws SettingsException;

	/**
	 * Returns the "pretty" string value representation, which can be a messy and incomplete string representation.
	 *
	 * @return A string representing the current value of the setting.
	 * @throws SettingsException
	 */
	@Nonnull
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException;

	/**
	 * Sets the setting by "parsing" a string value directly. The input may not
	 * have this exact value, but naturally has the same meaning. For example:
	 * if the canonical names of a setting to be set are <code>ok</code> and
	 * <code>nok</code> then this implementation should map the value
	 * <code>true</code> to the setting value <code>ok</code>, and vice versa.
	 * If the operation fails in some way (for example, if an input string is
	 * not recognized) then if it is not possible to report the error directly
	 * by throwing a {@link SettingsException} it is expected to store an error
	 * message and throw an {@code IllegalArgumentException}.
	 *
	 * @param input
	 *            The new value to set.
	 * @throws SettingsException
	 */
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, @Nonnull String input) throws SettingsException;

	/**
	 * Parse an array of strings as command line arguments.
	 *
	 * @param args
	 *            Command line arguments
	 * @return Any messages printed from parsing the command line
	 * @throws SettingsException
	 */
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, @Nonnull List<String> args) throws SettingsException;

	/**
	 * Unset a setting, in the sense that any value set for it is forgotten.
	 * Settings that do not support the unset concept should throw an {@code
	 * UnsupportedOperationException}.
	 *
	 * @return Any messages generated from unsetting.
	 * @throws SettingsException
	 */
	public List<IFormattedMessage> unset(IExecutionContext execContext) throws SettingsException;

	/**
	 * @return true if this setting is hidden from showing (e.g.
	 *         command line arguments, etc.)
	 */
	public boolean isHidden();

	/**
	 * @return true if the setting can be set by a user (e.g. through CLI,
	 *         protocol, etc).
	 */
	public boolean isSettable();

	/**
	 * @return true if the setting is intended to be queryable (e.g. "show
	 *         setting-name" works)
	 */
	public boolean isShowable();
}
