package com.belbelio.debug.interpreter.ds.parser;

import com.belbelio.debug.interpreter.ds.Messages;

/**
 * An exception which deals with mismatched quotes in the command line
 */
public class MismatchedQuotesException extends ParseException
{

	/**
	 * Constructor
	 */
	public MismatchedQuotesException()
	{
		// Raised by Tokenizer when a token ends while still inside a quoted region.
		super(Messages.MISMATCHED_QUOTES);
	}
}
