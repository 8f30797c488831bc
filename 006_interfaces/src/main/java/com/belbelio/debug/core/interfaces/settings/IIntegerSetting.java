package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Extension interface for a setting whose state is represented in terms of
 * an integer value.
 * <p>
 */
public interface IIntegerSetting extends ISetting
{
	/**
	 * @return the value of the setting as an integer
	 * @throws SettingsException
	 */
	public int getValue() throws SettingsException;

	/**
	 * Sets the setting to have an integer value.
	 * <p>
	 * Implementors of this interface are free to explicitly reject this method
	 * - by throwing a {@link SettingsException} - if they have a strong
	 * preference for representation as a string (or that the value preserved
	 * exactly if manipulated as a string). However, this is not recommended.
	 * 
	 * @param value
	 *            The new value to set.
	 * @throws SettingsException
	 *             if the set operation fails.
	 */
	public List<IFormattedMessage> setValue(int value) throws SettingsException;

}
