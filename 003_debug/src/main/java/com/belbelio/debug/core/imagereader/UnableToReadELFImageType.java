/*
 * Checked image-reader exception that carries, next to its message, an integer type that the
 * thrower supplies and that getType reads back later.
 */
package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class UnableToReadELFImageType extends ImageReaderException
{
	private int type;

	public UnableToReadELFImageType(IMessage message, int type)
	{
		super (message);
		this.type = type;
	}

	public UnableToReadELFImageType(IFormattedMessage message, int type)
	{
		super (message);
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

}
