/*
 * A DSException subtype that a command's validate method throws when its parameters are wrong, as
 * LogConfigCommand and LogFileCommand do on a bad parameter count. Its four constructors take
 * either an IFormattedMessage or an IMessage, with or without a cause, and pass each straight to
 * the matching DSException constructor.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class InvalidParametersException extends DSException
{
	
	private static final long	serialVersionUID	= 3154561391347674810L;
	
	/**
	 * Constructor
	 *
	 * @param message
	 * @param cause
	 */
	public InvalidParametersException(IFormattedMessage message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**
	 * Constructor
	 *
	 * @param message
	 */
	public InvalidParametersException(IFormattedMessage message)
	{
		super(message);
	}
	
	/**
	 * Constructor
	 *
	 * @param message
	 * @param cause
	 */
	public InvalidParametersException(IMessage message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**
	 * Constructor
	 *
	 * @param message
	 */
	public InvalidParametersException(IMessage message)
	{
		super(message);
	}
	
}
