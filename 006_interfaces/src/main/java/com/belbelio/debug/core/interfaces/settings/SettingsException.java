package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exception subclass for Settings
 */
public class SettingsException extends DebugException
{

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the formatted message defining the exception.
	 * @param cause
	 *            optional cause object. May be null.
	 */
	public SettingsException(IFormattedMessage message, Throwable cause)
	{
		// Each constructor forwards unchanged to DebugException, so callers catching
		// DebugException also catch settings failures.
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the formatted message defining the exception.
	 */
	public SettingsException(IFormattedMessage message)
	{
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the message defining the exception.
	 * @param cause
	 *            optional cause object. May be null.
	 */
	public SettingsException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the message defining the exception.
	 */
	public SettingsException(IMessage message)
	{
		super(message);
	}
}
