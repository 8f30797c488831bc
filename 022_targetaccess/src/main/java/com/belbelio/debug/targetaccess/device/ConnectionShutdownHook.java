package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;

/**
 * The connection shutdown hook.
 */
public class ConnectionShutdownHook extends Thread
{

	/** The shutdown hook associated connection. */
	private final IRootTargetConnection connection;

	/**
	 * The constructor.
	 * 
	 * @param connection the shutdown hook associated connection
	 */
	public ConnectionShutdownHook(IRootTargetConnection connection)
	{
		// The thread name includes the connection's string form, so hook threads can be told
		// apart.
		super("Shutdown hook for connection "+ connection);
		this.connection = connection;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		try
		{
			// Exceptions are swallowed because the JVM is already exiting and no caller is left to
			// handle them.
			connection.disconnect();
		}
		catch (Exception e)
		{
			// Ignore, we're shutting down
		}
	}

}
