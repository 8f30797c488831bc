/*
 * Exception for failures while reading an image. Each of its four constructors hands an IMessage
 * or an IFormattedMessage, with or without a cause, straight to DebugException.
 */
package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * An exception class for use whenever reading an image fails
 *
 */
public class ImageReaderException extends DebugException {

	/**
	 * A fixed serial version keeps serialized instances compatible when the class is rebuilt.
	 */
	private static final long serialVersionUID = 4599894970267594953L;

	public ImageReaderException(IMessage message, Throwable exception) {
		super(message, exception);
	}

	public ImageReaderException(IMessage message) {
		super(message);
	}

	public ImageReaderException(IFormattedMessage message, Throwable exception) {
		super(message, exception);
	}

	public ImageReaderException(IFormattedMessage message) {
		super(message);
	}

}
