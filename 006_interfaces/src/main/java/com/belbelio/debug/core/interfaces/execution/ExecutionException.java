/*
 * DebugException subtype that callers can catch apart from other debug errors; its four
 * constructors only forward a formatted or plain message, with or without a cause, to the base.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class ExecutionException extends DebugException
{
	private static final long serialVersionUID = 8090161485864149248L;

	public ExecutionException(IFormattedMessage message)
	{
		super(message);
	}

	public ExecutionException(IFormattedMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public ExecutionException(IMessage message)
	{
		super(message);
	}

	public ExecutionException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}
}
