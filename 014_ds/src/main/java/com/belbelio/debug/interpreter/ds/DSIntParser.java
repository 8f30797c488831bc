/*
 * Parses a decimal int, turning NumberFormatException into a DSException that names the bad text,
 * e.g. "12a".
 */
package com.belbelio.debug.interpreter.ds;

public class DSIntParser
{
    public static final int parseInt(String s) throws DSException
	{
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new DSException(Messages.INVALID_INT_PARAMETER.format(s));
		}
	}
}
