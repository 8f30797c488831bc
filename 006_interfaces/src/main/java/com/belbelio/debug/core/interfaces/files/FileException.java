package com.belbelio.debug.core.interfaces.files;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Checked exception thrown when an error occurs resolving a filename on the
 * debug host/remote system.
 * 
 */
public class FileException extends DebugException {

	/**
	 * Fixed serialization id. Changing it stops previously serialized instances of this exception
	 * from deserializing.
	 */
	private static final long serialVersionUID = -8633071150597006203L;

	/**
	 * Pre-formatted message with no underlying cause.
	 * 
	 * @param message
	 *            The pre-formatted message as returned by
	 *            {@link IFormattedMessage#format()}.
	 * @see #FileException(IMessage)
	 */
	public FileException(IFormattedMessage message) {
		// All four constructors only forward to the DebugException constructor with the same
		// parameters. Message handling and cause chaining are therefore exactly DebugException's.
		super(message);
	}

	/**
	 * Pre-formatted message with an underlying cause.
	 * 
	 * @param message
	 *            The pre-formatted message as returned by
	 *            {@link IFormattedMessage#format()}.
	 * @param throwable
	 *            The exception that caused this one to be raised.
	 * @see #FileException(IMessage, Throwable)
	 */
	public FileException(IFormattedMessage message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Message with no underlying cause.
	 * 
	 * @param message
	 *            The message. Must not be <code>null</code>.
	 */
	public FileException(IMessage message) {
		// The IMessage forms let callers throw without formatting the message first.
		super(message);
	}

	/**
	 * Message with an underlying cause.
	 * 
	 * @param message
	 *            The message. Must not be <code>null</code>.
	 * @param throwable
	 *            The exception that caused this one to be raised.
	 */
	public FileException(IMessage message, Throwable throwable) {
		super(message, throwable);
	}

}
