package com.belbelio.debug.core.interfaces.target.connection;

/**
 * Callback interface for observing, but not necessarily handling, messages
 * from the target.
 */
public interface ITargetMessageListener {

	/**
	 * Observes messages from the target.
	 *
	 * @param message the message.
	 */
	void observeMessage(String message);
}
