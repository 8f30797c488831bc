/*
 * Clears watchpoints that match a location expression. performActionOnAddresses resolves the
 * location to addresses in the symbol context of the given execution context. It then deletes each
 * user watchpoint that BreakpointUtil reports at those addresses, adding an info line with each
 * id. When resolution throws, clearPendingWatchpoints instead deletes deferred breakpoints whose
 * break location equals the given one. The resolution error is rethrown only when that fallback
 * removed nothing.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.breakpoints.BreakpointUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Handler for processing any 'clear' commands.
 */
public class ClearWatchCommand extends AbstractWatchFindCommand {

	/**
	 * Option words passed to the superclass as unsupported for clear. The list is static and
	 * mutable, so it is shared by every instance, and anything added to it affects all later clear
	 * commands.
	 */
	protected static final List<String> UNSUPPORTED_OPTIONS = new ArrayList<String>();
	static {
		UNSUPPORTED_OPTIONS.add("if");
		UNSUPPORTED_OPTIONS.add("thread");
		UNSUPPORTED_OPTIONS.add("core");
		UNSUPPORTED_OPTIONS.add("-p");
		UNSUPPORTED_OPTIONS.add("-d");
	}

	/**
	 * Handler for processing any 'clwatch' commands
	 *
	 * @param pe the command line
	 * @param handle invocation data
	 *
	 */
	public ClearWatchCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
		// Unlike the other handlers in this package, this constructor declares DebugException,
		// because the superclass constructor taking the options list can throw it.
		super(pe, handle, UNSUPPORTED_OPTIONS);
	}

	@Override
	protected IFormattedMessage getFailedActionMessage() {
		return Messages.UNABLE_TO_CLEAR_WATCHPOINT.format(this.orginalExpression);
	}

	@Override
	protected IFormattedMessage getFailedParseMessage() {
		return Messages.FAILED_TO_PARSE_CLEAR_COMMAND.format();
	}


	@Override
	protected IUserBreakpoint performActionOnAddresses(IExecutionContext execContext,
			Collection<IExecutionContext> contexts, IConnection connection, DSInternalState state,
			IUserBreakpointLocation loc) throws DebugException {
		// The control is fetched before resolution so that every deletion in the loop goes through
		// the same connection object.
		IUserBreakpointControl bpControl = connection.getUserBreakpointControl();

		try {
			Set<IAddress> addrs = loc.resolveAddresses(state.getSymbolContext(execContext));
			// Every watchpoint found at any of the resolved addresses is deleted, so a location
			// resolving to two addresses can clear several watchpoints in one command.
			List<IUserBreakpoint> breakpoints = BreakpointUtil.getUserWatchpointsAtAddress(connection, addrs);
			for (IUserBreakpoint ubp : breakpoints) {
				/* delete the breakpoint */
				bpControl.deleteUserBreakpoint(ubp, execContext);
				// The id is read from the breakpoint object after the delete call, so the info
				// line reports the id that object still holds.
				int id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
				getCommandResult().addInfo(Messages.BREAKPOINT_DELETED.format(id));
			}
		} catch (BreakpointResolutionException re) {
			// maybe it's just ready to be resolved but not yet resolved?
			if (clearPendingWatchpoints(execContext, connection, loc) == 0) {
				// The original resolution exception is rethrown, so the user sees an error only
				// when neither the resolved path nor the deferred fallback cleared anything.
				throw re;
			}
		}
		// A clear produces no breakpoint, so null is returned on every path that does not throw.
		return null;
	}


	private int clearPendingWatchpoints(IExecutionContext execContext, IConnection connection, IUserBreakpointLocation loc) throws DebugException {
		int count = 0;
		IUserBreakpointControl ubc = connection.getUserBreakpointControl();

		// The list is copied first, so the loop walks a snapshot while deleteUserBreakpoint
		// changes the control's own set.
		List<IUserBreakpoint> ubps = new ArrayList<IUserBreakpoint>(ubc.listUserBreakpoints());
		for (IUserBreakpoint ubp : ubps) {
			// Matching needs both deferral and location equality as defined by
			// IUserBreakpointLocation.equals. A resolved breakpoint at the same location is left
			// alone here.
			if (ubp.isDeferred() && ubp.getBreakLocation().equals(loc)) {
				ubc.deleteUserBreakpoint(ubp, execContext);
				int id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
				getCommandResult().addInfo(Messages.WATCH_POINT_DELETED.format(id));
				count++;
			}
		}

		return count;
	}


}
