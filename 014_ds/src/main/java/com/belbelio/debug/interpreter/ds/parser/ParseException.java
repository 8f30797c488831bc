/*
 * Marks a failure to parse a command line as a DSException, so callers that handle DSException
 * also catch it.
 */
package com.belbelio.debug.interpreter.ds.parser;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * <p>
 * Exception thrown when the parser fails to parse an expression
 * </p>
 */
public class ParseException extends DSException
{

	private static final long serialVersionUID = 1689576029246418827L;

	/**
	 * Each constructor passes its message, formatted or not, and any cause straight to
	 * DSException.
	 */
	public ParseException(IFormattedMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public ParseException(IFormattedMessage message)
	{
		super(message);
	}

	public ParseException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}

	public ParseException(IMessage message)
	{
		super(message);
	}
}
