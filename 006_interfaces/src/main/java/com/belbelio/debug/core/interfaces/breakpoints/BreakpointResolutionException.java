/*
 * Signals that a breakpoint could not be resolved; its four constructors mirror those of
 * BreakpointException, taking a plain or formatted message with an optional cause and passing both
 * straight up.
 */
package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * General breakpoint resolution exception used if the breakpoint could not be resolved.
 */
public class BreakpointResolutionException extends BreakpointException
{
	public BreakpointResolutionException(IFormattedMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public BreakpointResolutionException(IFormattedMessage message)
	{
		super(message);
	}

	public BreakpointResolutionException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public BreakpointResolutionException(IMessage message)
	{
		super(message);
	}

}
