/*
 * Event raised on a connection that carries the Breakpoint converted after a user breakpoint
 * changes, so listeners can refresh their view of it.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

public class BreakpointChangedEvent extends AbstractEvent {

	private Breakpoint bp;
	
	public BreakpointChangedEvent(IConnection connection, Breakpoint bp) {
		super(connection);
		this.bp = bp;
	}

	public Breakpoint getBreakpoint() {
		return bp;
	}
}
