/*
 * Breakpoint-specific DebugException; each of its four constructors passes a plain or formatted
 * message, with or without a cause, straight to the DebugException constructor of the same shape.
 */
package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class BreakpointException extends DebugException
{
	private static final long serialVersionUID = -6874713899799611418L;

	public BreakpointException(IFormattedMessage message)
	{
		super(message);
	}

	public BreakpointException(IFormattedMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public BreakpointException(IMessage message)
	{
		super(message);
	}

	public BreakpointException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}

}
