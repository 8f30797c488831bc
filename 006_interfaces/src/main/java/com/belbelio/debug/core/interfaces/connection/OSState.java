package com.belbelio.debug.core.interfaces.connection;

/**
 * The states of the operating system support of a connection.
 */
public enum OSState {

	/**
	 * Constant order fixes ordinal() and compareTo(), so keep this order.
	 */
	DISABLED,
	WAITING_FOR_STOP_ACTIVATE,
	ACTIVE,
	WAITING_FOR_STOP_INACTIVATE,
	INACTIVE;

}
