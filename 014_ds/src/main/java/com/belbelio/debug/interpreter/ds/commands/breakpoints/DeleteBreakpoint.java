/*
 * Deletes a breakpoint or one of its underlying address breakpoints. bpAction receives a pair of a
 * BreakNumber and the breakpoint it names. It rejects breakpoints that are not user-modifiable. It
 * then deletes either the whole breakpoint or the single underlying address breakpoint picked by
 * the number's underlyingBpNum. Any DebugException from deletion is rethrown as a DSException that
 * carries the cause. Success messages use watchpoint or breakpoint wording to match the
 * breakpoint.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Tuple;

/**
 * Handler for processing any 'delete' commands.
 */
public class DeleteBreakpoint extends AbstractNumberBreakCommand {

	/**
	 * Handler for processing any 'delete' commands
	 *
	 * @param pe
	 *            the command line
	 * @param handle
	 *            invocation data
	 */
	public DeleteBreakpoint(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	protected void bpAction(IConnection context, IExecutionContext execContext, DSInternalState state, Tuple<BreakNumber, IUserBreakpoint> bp) throws DSException {

		// Checked before the control is requested, so an internal breakpoint is refused even on a
		// connection without breakpoint support.
		if (!bp.tb.isUserModifiable()) {
			throw new DSException(Messages.CANNOT_MODIFY_INTERNAL_BREAKPOINT);
		}

		IUserBreakpointControl bpControl;
		try {
			bpControl = context.getUserBreakpointControl();
		} catch (FeatureNotSupportedException e) {
			throw new DSException(Messages.NO_SUPPORT_FOR_BREAKPOINTS);
		}
		try {
			// Zero or a negative value means the whole user breakpoint is deleted rather than one
			// of its addresses.
			if (bp.ta.underlyingBpNum <= 0) {
				bpControl.deleteUserBreakpoint(bp.tb, execContext);
			} else {
				// underlyingBpNum is 1-based into the sorted list, so 2 selects index 1. A number
				// beyond the list size raises IndexOutOfBoundsException, which the DebugException
				// handler below does not catch.
				IUserAddressBreakpoint underlyingBp = getSortedUnderlyingBreakpoints(bp.tb).get(bp.ta.underlyingBpNum - 1);
				bp.tb.deleteUnderlyingBreakpoint(execContext, context, underlyingBp);
			}
		} catch (DebugException de) {
			// The message names the BreakNumber that failed, and the original exception is kept as
			// the cause.
			throw new DSException(Messages.FAILED_DELETE.format(bp.ta), de);
		}

	}

	@Override
	protected IFormattedMessage getSuccessActionMessage(BreakNumber breakNum, IUserBreakpoint ubp) throws DebugException {
		if (isWatchpoint(ubp)){
			return Messages.WATCHPOINT_DELETED.format(breakNum);
		}
		return Messages.BREAKPOINT_DELETED.format(breakNum);
	}

	@Override
	protected IFormattedMessage getSuccessAllActionMessage() {
		return Messages.BREAKPOINT_DELETED_ALL.format();
	}

}
