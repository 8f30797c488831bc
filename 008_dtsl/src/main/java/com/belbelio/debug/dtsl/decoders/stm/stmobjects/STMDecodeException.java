/*
 * Unchecked exception for STM decoding failures that pairs a Cause code with at most one nested
 * STP decode or STM parse exception. getMessage starts from the localized text for the cause,
 * fetched through Messages, and then appends the nested exception's message.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import com.belbelio.debug.dtsl.decoders.stm.STMParseException;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPDecodeException;

public class STMDecodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * The nested exception is stored here and never passed to the RuntimeException constructor, so
	 * Throwable.getCause() returns null and getMessage is the only place the nested message shows.
	 */
	private Cause cause;
	private STPDecodeException stpDecodeException;
	private STMParseException stmParseException;
	
	public enum Cause
	{
		STPDecoderFailed,
		UnknownSTPPacket
	};
	
	public STMDecodeException(Cause cause)
	{
		this.cause = cause;
		this.stpDecodeException = null;
		this.stmParseException = null;
	}
	
	public STMDecodeException(Cause cause, STPDecodeException stpDecodeException)
	{
		this.cause = cause;
		this.stpDecodeException = stpDecodeException;
		this.stmParseException = null;
	}

	public STMDecodeException(Cause cause, STMParseException stmParseException)
	{
		this.cause = cause;
		this.stpDecodeException = null;
		this.stmParseException = stmParseException;
	}
	
	public Cause getCauseCode()
	{
	    return this.cause;
	}
	
	public String getMessage()
	{
		String errStr = "";
		
		// Switching on a null cause throws NullPointerException.
		switch(this.cause)
		{
			case STPDecoderFailed:
			{
				errStr += Messages.getString("STMParseException.STPDecoderFailed");
				break;
			}

			case UnknownSTPPacket:
			{
				errStr += Messages.getString("STMParseException.UnknownSTPPacket");
				break;
			}
			
			// Reached only if Cause gains a constant that is not listed above.
			default:
			{
				errStr += Messages.getString("STMParseException.UnknownCause");
				break;
			}
		}
		
		// Each constructor sets at most one nested exception, so at most one suffix is added, e.g.
		// STPDecoderFailed with an STP error gives "<cause text> : <STP message>".
		if (this.stpDecodeException != null)
			errStr += " : " + this.stpDecodeException.getLocalizedMessage();

		if (this.stmParseException != null)
			errStr += " : " + this.stmParseException.getLocalizedMessage();
		
		return errStr;
	}
}
