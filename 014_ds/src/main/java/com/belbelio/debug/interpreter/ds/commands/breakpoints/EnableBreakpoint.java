/*
 * Enables breakpoints through the enable/disable base class. It uses one overload for user
 * breakpoints and one for underlying address breakpoints. After enabling, each overload checks
 * isSkipped and adds a warning when it is true. The enable still stands when the warning is added.
 * The class also provides the failure message and success messages that distinguish watchpoints.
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
 * Handler for processing any 'e' commands.
 */
public class EnableBreakpoint extends AbstractBreakEnableDisableCommand {

	/**
	 * Handler for processing any 'e' commands
	 *
	 * @param pe the command line
	 * @param handle invocation data
	 */
	public EnableBreakpoint(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}


	@Override
	protected void enableDisableCommand(IConnection context, IExecutionContext execContext, IUserBreakpoint bp, BreakNumber num) throws DebugException {
		bp.enable(context, execContext);

		// isSkipped is checked after enable, so the warning reflects the state once the breakpoint
		// is enabled.
		if (bp.isSkipped()) {
			getCommandResult().addWarning(getSkipWarning(bp, num));
		}
	}

	@Override
	protected void enableDisableCommand(IConnection context, IExecutionContext execContext, IUserAddressBreakpoint bp, BreakNumber num) throws DebugException {
		bp.enable(context, execContext);
		if (bp.isSkipped()) {
			// This overload always uses breakpoint wording and makes no watchpoint check, unlike
			// getSkipWarning.
			getCommandResult().addWarning(Messages.BREAKPOINT_WILL_BE_SKIPPED.format(num));
		}
	}

	@Override
	protected Messages getFailureMessage() {
		return Messages.FAILED_ENABLE;
	}
	
	@Override
	protected IFormattedMessage getSuccessActionMessage(BreakNumber breakNum, IUserBreakpoint ubp) throws DebugException {
		if (isWatchpoint(ubp)){
			return Messages.WATCHPOINT_ENABLED.format(breakNum);
		}
		return Messages.BREAKPOINT_ENABLED.format(breakNum);
	}

	@Override
	protected IFormattedMessage getSuccessAllActionMessage() {
		return Messages.ALL_BREAKPOINTS_ENABLED.format();
	}

	/**
	 * Picks the skip warning text for a whole user breakpoint using the same watchpoint test as
	 * the success message.
	 */
	private IFormattedMessage getSkipWarning(IUserBreakpoint bp, BreakNumber num) throws DebugException {
		if (isWatchpoint(bp)) {
			return Messages.WATCHPOINT_WILL_BE_SKIPPED.format(num);
		} else {
			return Messages.BREAKPOINT_WILL_BE_SKIPPED.format(num);
		}
	}

}
