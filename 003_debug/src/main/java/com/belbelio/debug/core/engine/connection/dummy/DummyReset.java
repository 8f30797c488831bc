/*
 * Counts reset requests and announces each one as a ResetEvent on the connection's event source.
 * The reset type is ignored.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class DummyReset implements IReset {

	private int count;
	private final IConnection connection;

	public DummyReset(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public void reset(IExecutionContext execContext, ICapabilityKey<Boolean> resetType)
			throws DebugException {
		// The count rises before the event is sent, so it includes this reset even if sending
		// throws. setCount lets a caller set the count back, for example to zero.
		count++;
		connection.getEventSource().sendEvent(new ResetEvent(connection, execContext));
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
