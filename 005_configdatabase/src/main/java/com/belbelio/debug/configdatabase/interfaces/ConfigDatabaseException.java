/*
 * Exception for configuration-database operations. It carries either an IFormattedMessage or an
 * IMessage, with an optional cause, and each constructor passes its arguments straight to
 * DebugException.
 */
package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class ConfigDatabaseException extends DebugException
{
	public ConfigDatabaseException(IFormattedMessage message)
	{
		super(message);
	}
	
	public ConfigDatabaseException(IFormattedMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public ConfigDatabaseException(IMessage message)
	{
		super(message);
	}
	
	public ConfigDatabaseException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}
}
