package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.Messages;

import java.io.IOException;

/**
 * An image reader exception wrapping an {@link IOException}
 *
 */
public class ImageReaderIOException extends ImageReaderException {
	public ImageReaderIOException(IOException exception) {
		super(Messages.IO_EXCEPTION.format(getMessage(exception)));
	}
	
	private static String getMessage(IOException exception)
	{
		// The IOException local message may be prefixed with: "fully.qualified.name.of.exception"
		String message = exception.getLocalizedMessage();
		if (message == null)
			return exception.getClass().getName();
		// Keeps only the text after the first colon, so "a.B: gone" becomes " gone" with its
		// space. With no colon, indexOf gives -1 and the whole message is kept.
		int index = message.indexOf(':');
		return message.substring(index + 1);
	}

}
