/*
 * Acts as a root connection that holds a fixed list of target connections. discoverDevices returns
 * that list only while connected, meaning after connect and before disconnect. By default the list
 * holds one DummyTargetConnection.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;

import java.util.Collections;
import java.util.List;

public class DummyRootConnection implements IRootTargetConnection {

	private boolean connected = false;
	private List<ITargetConnection> connections;

	public DummyRootConnection() throws DebugException {
		// singletonList is immutable, so callers cannot add devices to the default list.
		this(Collections.<ITargetConnection>singletonList(new DummyTargetConnection()));
	}

	public DummyRootConnection(List<ITargetConnection> connections) throws DebugException {
		this.connections = connections;
	}

	/**
	 * The properties are ignored, and connecting only sets the flag.
	 */
	public void connect(ConnectionProperties props) throws DebugException {
		this.connected = true;
	}

	public void disconnect() throws DebugException {
		this.connected = false;
	}

	public String getName() throws DebugException {
		return "Dummy root connection"; //$NON-NLS-1$
	}

	public List<ITargetConnection> discoverDevices() throws DebugException {
		if (!this.connected) {
			throw new DebugException(Messages.TARGET_NOT_CONNECTED);
		}
		// The list given to the constructor is returned as it is, without a copy.
		return connections;
	}

	public boolean isConnected() {
		return this.connected;
	}

}
