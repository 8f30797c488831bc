package com.belbelio.debug.core.interfaces.semihosting;

/**
 * Interface containing semihosting server information
 */
public interface ISemihostingServerInfo
{
	/**
	 * @return semihosting host/protocol
	 */
	public String getHost();

	/**
	 * Port being used by the semihosting server.
	 *
	 * @return the port that the server is listening on, -1 if no server
	 */
	public int getPort();
}
