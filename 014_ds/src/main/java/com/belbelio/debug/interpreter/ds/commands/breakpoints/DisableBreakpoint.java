/*
 * Disables breakpoints through the enable/disable base class. One overload serves user breakpoints
 * and the other serves underlying address breakpoints, and the static type of the argument picks
 * which one runs. Both only call disable, and neither adds warnings. The class also supplies the
 * failure message and success messages, with watchpoint wording for a watchpoint.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

/**
 * Handler for processing any 'd' commands.
 */
public class DisableBreakpoint extends AbstractBreakEnableDisableCommand {

	/**
	 * Handler for processing any 'd' commands
	 *
	 * @param pe the command line
	 * @param handle invocation data
	 */
	public DisableBreakpoint(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	protected void enableDisableCommand(IConnection context, IExecutionContext execContext, IUserBreakpoint bp, BreakNumber num) throws DebugException {
		// Errors from disable propagate as DebugException. The failure message from
		// getFailureMessage is supplied for the base class to use.
		bp.disable(context, execContext);
	}
	
	@Override
	protected void enableDisableCommand(IConnection context, IExecutionContext execContext, IUserAddressBreakpoint bp, BreakNumber num) throws DebugException {
		bp.disable(context, execContext);
	}

	@Override
	protected Messages getFailureMessage() {
		return Messages.FAILED_DISABLE;
	}
	
	@Override
	protected IFormattedMessage getSuccessActionMessage(BreakNumber breakNum, IUserBreakpoint ubp) throws DebugException {
		// Watchpoints get their own wording; any other breakpoint falls through to the breakpoint
		// message.
		if (isWatchpoint(ubp)){
			return Messages.WATCHPOINT_DISABLED.format(breakNum);
		}
		return Messages.BREAKPOINT_DISABLED.format(breakNum);
	}

	@Override
	protected IFormattedMessage getSuccessAllActionMessage() {
		return Messages.ALL_BREAKPOINTS_DISABLED.format();
	}

}
