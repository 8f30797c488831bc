package com.belbelio.debug.core.interfaces.semihosting;

/**
 * Interface containing semihosting client information
 */
public interface ISemihostingClientInfo
{
	/**
	 * The type of the connection
	 * @return the type of the client connection
	 */
	public SemihostingClientType getType();

	/**
	 * The port the client is connected to.
	 * @return the port number that the client is connected to
	 */
	public int getPort();
	/**
	 *
	 * @return true if a connection has been established on the output (Write) port
	 */
	public boolean isOutputConnected();

	/**
	 *
	 * @return true if a connection has been established on the error (WriteC) port
	 */
	public boolean isErrorConnected();

	/**
	 *
	 * @return true if a connection has been established on the input (Read) port
	 */
	public boolean isInputConnected();

	/**
	 * @param value whether a connection is established on the input (Read) port
	 */
	public void setInputConnected(boolean value);

	/**
	 * @param value whether a connection is established on the output (Write) port
	 */
	public void setOutputConnected(boolean value);

	/**
	 * @param value whether a connection is established on the error (WriteC) port
	 */
	public void setErrorConnected(boolean value);
}
