package com.belbelio.debug.core.interfaces.semihosting;

/**
 * Server running on the semihosting host. Listening for
 * connections to supply input/output/error handling of the semihosting
 */
public interface ISemihostingServerSocket
{
	/**
	 * Start the server
	 */
	public void start();

	/**
	 * Shutdown the server
	 */
	public void shutdown();

	/**
	 * @return true if the server is running
	 */
	public boolean isRunning();

	/**
	 * @return the TCP host that the server is listening on.
	 */
	public String getHost();

	/**
	 * @return the TCP port that the server is listening on.
	 */
	public int getPort();

	/**
	 * @return the semihosting server info
	 */
	public ISemihostingServerInfo getSemihostingServerInfo();
}
