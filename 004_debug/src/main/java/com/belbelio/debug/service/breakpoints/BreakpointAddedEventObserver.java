/*
 * Listens for user-breakpoint additions and republishes them on the same connection as
 * BreakpointAddedEvent. Each incoming user breakpoint is filtered by
 * BreakpointService.BREAKPOINT_PREDICATE, then converted by BreakpointAdapter using the shared
 * DSInternalState and its current execution context. The result is sent through the connection's
 * event source.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointAddedEvent;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

public class BreakpointAddedEventObserver implements IEventObserver<UserBreakpointAddedEvent> {

	private IConnection connection;
	private DSInternalState state;

	public BreakpointAddedEventObserver(IConnection connection, DSInternalState state) {
		this.connection = connection;
		this.state = state;
	}

	@Override
	public void observeEvent(com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointAddedEvent event) {
		try {
			IUserBreakpoint userBp = event.getBp();
			// User breakpoints the predicate rejects produce no event at all.
			if (BreakpointService.BREAKPOINT_PREDICATE.accept(userBp)) {
				Breakpoint bp = BreakpointAdapter.adaptBreakpoint(connection, state, userBp,
						state.getCurrentExecutionContext());
				connection.getEventSource().sendEvent(new BreakpointAddedEvent(connection, bp));
			}
		} catch (DebugException e) {
			// Any DebugException raised in the try block is only logged, so the event is dropped
			// and nothing reaches the caller.
			log.error(e);
		}
	}

	private final static Log log = LogFactory.getLog(BreakpointAddedEventObserver.class);

}
