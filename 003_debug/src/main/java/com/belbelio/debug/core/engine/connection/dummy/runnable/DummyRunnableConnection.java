/*
 * Extends the dummy connection so that, after a successful connect, it has run control backed by a
 * ConnectionRunControl over itself. The constructor just forwards all four arguments to
 * DummyConnection.
 */
package com.belbelio.debug.core.engine.connection.dummy.runnable;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;

/**
 * A dummy connection which installs a {@link ConnectionRunControl} when connected.
 */
public class DummyRunnableConnection extends DummyConnection
{
	public DummyRunnableConnection(final ByteOrder byteOrder,
								   final ConnectionProperties connectionProperties,
								   final ITargetConnection debuggerServices,
								   final boolean updateExecutionContexts)
		throws DebugException
	{
		super(byteOrder,
			  connectionProperties,
			  debuggerServices,
			  updateExecutionContexts);
	}

	@Override
	public void connect(final ConnectionProperties connectionProperties)
		throws DebugException, ConnectionException
	{
		super.connect(connectionProperties);

		// This runs only after super.connect returns, so if the base connect throws, no run
		// control is set. Each connect builds a new ConnectionRunControl and passes it to
		// setRunControl.
		setRunControl(new ConnectionRunControl(this));
	}
}
