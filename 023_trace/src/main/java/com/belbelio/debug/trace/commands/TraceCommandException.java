/*
 * Checked exception for trace commands that carries only a localized message.
 */
package com.belbelio.debug.trace.commands;

public class TraceCommandException extends Exception
{
	public TraceCommandException(String localizedMessage)
	{
		super(localizedMessage);
	}
}
