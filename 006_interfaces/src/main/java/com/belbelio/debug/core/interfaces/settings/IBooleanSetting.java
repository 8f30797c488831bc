package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Extension interface for a setting whose state is represented in terms of
 * a Boolean or equivalent representation.
 * <p>
 * In addition to the standard binary character of the value, users of this
 * setting are allowed to use other strings which are understood by this
 * implementation as being equivalent to the canonical values (examples of
 * the interpratation of equivalent strings are shown below). The canonical
 * names are returned by the {@link #getStringValue()} method.
 * <ul>
 * <li>"on", "true", "yes" and "1" are understood as true, using any case.
 * <li>"off", "false", "no" and "0" are understood as false, using any case.
 * <li>Any non-zero integer is understood as true; zero is false.
 * </ul>
 *
 */
public interface IBooleanSetting extends ISetting
{

	/**
	 * @return the value of the setting as a boolean
	 * @param execContext
	 *
	 * @throws SettingsException
	 *
	 */
	boolean getValue(IExecutionContext execContext) throws SettingsException;

	/**
	 * Sets the setting by "parsing" a boolean value directly. The input may
	 * not have this exact value, but naturally has the same meaning. For
	 * example: if the canonical names of a setting to be set are <code>ok</code>
	 * and <code>nok</code> then this implementation should map the value 
	 * <code>true</code> to the setting value <code>ok</code>, and vice versa.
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
	List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException;
}
