package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * An exception thrown if the connection does not exist or if the connection has been closed and an attempt is made to send a message via it.
 */
public class ConnectionException extends DebugException {

	/**
	 * Formatted or plain message, each with or without a cause; all four pass straight to
	 * DebugException.
	 */
	public ConnectionException(IFormattedMessage message) {
		super(message);
	}

	public ConnectionException(IFormattedMessage message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionException(IMessage message) {
		super(message);
	}

	public ConnectionException(IMessage message, Throwable cause) {
		super(message, cause);
	}

}
