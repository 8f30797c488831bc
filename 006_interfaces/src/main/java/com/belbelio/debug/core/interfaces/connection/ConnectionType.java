package com.belbelio.debug.core.interfaces.connection;

/**
 * A set of known connection types.
 */
public enum ConnectionType {

	/**
	 * CADI connection
	 */
	CADI,

	/**
	 * Coredump analysis connection.
	 */
	COREDUMP,

	/**
	 * A connection to a GDB target.
	 */
	GDB,

	/**
	 * RVI connection
	 */
	RVI,

	/**
	 * Unknown connection type.
	 */
	UNKNOWN;

}
