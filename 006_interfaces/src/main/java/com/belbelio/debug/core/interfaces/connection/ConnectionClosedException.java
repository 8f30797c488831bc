package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Exception signalling that the connection has been closed.
 */
public class ConnectionClosedException extends ConnectionException {

	/**
	 * Fixed message with no cause; throw ConnectionException to carry one.
	 */
	public ConnectionClosedException() {
		super(Messages.CONNECTION_HAS_BEEN_CLOSED);
	}

}
