/*
 * Singleton that shows the debugger's connections as debug sessions. Each query wraps the
 * ConnectionController values in new DebugSession objects, so repeated calls return different
 * instances for the same connection. Listeners are registered on the ConnectionManager inside a
 * ConnectionListener adapter.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.IDebugSessionListener;
import com.belbelio.debug.osext.ISessionManager;
import com.belbelio.debugger.control.ConnectionController;
import com.belbelio.debugger.control.ConnectionManager;

import java.util.ArrayList;
import java.util.Collection;

public class SessionManager implements ISessionManager
{
	private final static SessionManager me = new SessionManager();

	private SessionManager()
	{
	}
	
	public static ISessionManager getInstance()
	{
		return me;
	}

	@Override
	public Collection<IDebugSession> getAllSessions()
	{
		final Collection<ConnectionController> connections = ConnectionManager.getInstance().getAllConnections();
		final Collection<IDebugSession> sessions = new ArrayList<IDebugSession>(connections.size());
		
		for(ConnectionController connection: connections)
		{
			sessions.add(new DebugSession(connection));
		}
		
		return sessions;
	}

	@Override
	public IDebugSession getCurrentSession()
	{
		final ConnectionController connection = ConnectionManager.getInstance().getCurrentConnection();
	
		// Returns null when there is no current connection, rather than returning an empty
		// session.
		return connection != null ? new DebugSession(connection) : null; 
	}

	@Override
	public void addSessionListener(IDebugSessionListener listener)
	{
		ConnectionManager.getInstance().addConnectionListener(new ConnectionListener(listener));
	}

	@Override
	public void removeSessionListener(IDebugSessionListener listener)
	{
		// A new wrapper is built here, so it matches the registered one only through
		// ConnectionListener's equality.
		ConnectionManager.getInstance().removeConnectionListener(new ConnectionListener(listener));
	}
}
