package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * ImageReaderException subclass representing invalid image file formats.
 */
public class FileFormatException extends ImageReaderException
{

	/**
	 * For SerializableVersion Compatibility 
	 */
	private static final long serialVersionUID = 3199900111678451568L;

	/**
	 * @param message IMessage instance describing the condition in detail.
	 */
	public FileFormatException(IMessage message)
	{
		super(message);
	}
	
	/**
	 * Variant for a message that already carries its format arguments.
	 */
	public FileFormatException(IFormattedMessage message)
	{
		super(message);
	}

}
