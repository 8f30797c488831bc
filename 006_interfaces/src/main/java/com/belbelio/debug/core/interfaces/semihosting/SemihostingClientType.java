package com.belbelio.debug.core.interfaces.semihosting;

/**
 * The type of a semihosting client.
 */
public enum SemihostingClientType
{
	/**
	 * One of the input/output/error connections is set up to read or write to a file
	 */
	FILE,
	/**
	 * One of the input/output/error streams is attached to a socket
	 */
	SOCKET,
	/**
	 *  The client type is unrecognised or unknown, the type should be queried again
	 *  or the general control connection queried.
	 */
	OTHER
};
