package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * ImageReaderException subclass representing image files without data.
 */
public class EmptyFileException extends ImageReaderException
{

	/**
	 * For SerializableVersion Compatibility 
	 */
	private static final long serialVersionUID = 663818955722925653L;

	/**
	 * @param message IMessage instance describing the condition in detail.
	 */
	public EmptyFileException(IMessage message)
	{
		super(message);
	}
	
	/**
	 * Variant for a message that already carries its format arguments.
	 */
	public EmptyFileException(IFormattedMessage message)
	{
		super(message);
	}

}
