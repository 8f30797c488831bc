/*
 * Event raised on a connection that carries the Breakpoint converted from a user breakpoint that
 * has just been removed.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

public class BreakpointRemovedEvent extends AbstractEvent {

	private Breakpoint bp;

	public BreakpointRemovedEvent(IConnection connection, Breakpoint bp) {
		super(connection);
		this.bp = bp;
	}

	public Breakpoint getBreakpoint() {
		return bp;
	}

}
