/*
 * Listens for user-breakpoint removals and republishes them on the same connection as
 * BreakpointRemovedEvent. A removed user breakpoint that passes
 * BreakpointService.BREAKPOINT_PREDICATE is still converted through BreakpointAdapter, using the
 * shared DSInternalState and its current execution context. The result is then sent through the
 * connection's event source.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointRemovedEvent;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

public class BreakpointRemovedEventObserver implements IEventObserver<UserBreakpointRemovedEvent> {

	private IConnection connection;
	private DSInternalState state;

	public BreakpointRemovedEventObserver(IConnection connection, DSInternalState state) {
		this.connection = connection;
		this.state = state;
	}

	@Override
	public void observeEvent(com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointRemovedEvent event) {
		try {
			IUserBreakpoint userBp = event.getBp();
			// Removals of breakpoints the predicate rejects are not forwarded.
			if (BreakpointService.BREAKPOINT_PREDICATE.accept(userBp)) {
				Breakpoint bp = BreakpointAdapter.adaptBreakpoint(connection, state, userBp,
						state.getCurrentExecutionContext());
				connection.getEventSource().sendEvent(new BreakpointRemovedEvent(connection, bp));
			}
		} catch (DebugException e) {
			// A DebugException raised during conversion or sending is logged only, and the removal
			// goes unreported.
			log.error(e);
		}
	}

	private final static Log log = LogFactory.getLog(BreakpointRemovedEventObserver.class);
}
