/*
 * Event raised on a connection that carries the Breakpoint produced when a user breakpoint is
 * added, for observers of that connection's events.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

public class BreakpointAddedEvent extends AbstractEvent {

	private Breakpoint bp;

	public BreakpointAddedEvent(IConnection connection, Breakpoint bp) {
		super(connection);
		this.bp = bp;
	}
	
	public Breakpoint getBreakpoint() {
		return bp;
	}

}
