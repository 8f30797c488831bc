/*
 * Handles a lost connection by destroying the connection if it still reports being connected.
 * Before destroying it, logs a connection-lost error unless an application exit value has been
 * seen and the connection cannot restart applications. The constructor registers an inner observer
 * on the given manager that records exit-value events.
 */
package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.ConnectionLostEvent;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

public class ConnectionLostEventObserver implements IEventObserver<ConnectionLostEvent> {
	/**
	 * Set once by the inner observer and never cleared, so every later loss without restart
	 * support is treated as expected.
	 */
	private boolean recivedAppExit = false;
	
	private static final Log log = LogFactory.getLog(ConnectionLostEventObserver.class);

	public ConnectionLostEventObserver(IEventManager eventManager) throws DebugException {
		eventManager.addEventObserver(ApplicationExitValueEvent.class, new IEventObserver<ApplicationExitValueEvent>() {
			@Override
			public void observeEvent(ApplicationExitValueEvent event) {
				recivedAppExit = true;
			}
		});
	}

	@Override
	public void observeEvent(ConnectionLostEvent event) {
		final IConnection cn = event.getConnection();
		if (cn.isConnected()) {

			if (shouldDisplayMessage(cn)) {
				log.error(new DebugException(Messages.CONNECTION_LOST));
			}
			cn.destroy();
		}
	}

	private boolean shouldDisplayMessage(final IConnection cn) {
		try {
			// Connections that support restarting an application always log. A failed capability
			// lookup also leads to logging.
			if (cn.getCapabilities().checkIf(ConnectionCapabilities.SUPPORT_APP_RESTART)) {
				return true;
			}

			// if any event has reported AppExitValue event, allow it as expected.
			return !recivedAppExit;
			
		} catch (DebugException e) {
			return true;
		}
    }
}
