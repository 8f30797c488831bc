package com.belbelio.debug.core.imagereader.asciihex;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Thrown if parsing of a record fails.
 */
public class RecordParseException extends ImageReaderException
{
	/**
	 * Fixed so the serialized form stays compatible; changing it stops earlier serialized
	 * instances from deserializing.
	 */
	private static final long serialVersionUID = -2048869093152672994L;

	/**
	 * Constructs a record parse exception with the given message.
	 * @param message
	 */
	public RecordParseException(IMessage message)
	{
		// Record parse failures carry an image reader message, either bare or with arguments.
		super(message);
	}

	/**
	 * Constructs a record parse exception with the given formatted message.
	 * @param message
	 */
	public RecordParseException(IFormattedMessage message)
	{
		super(message);
	}

}
