/*
 * Base for commands that act on one breakpoint given by number, plus parameters of their own.
 * validate must run first: it asks the subclass's consumeParameters for the breakpoint text and
 * keeps it. execute then turns that text into a BreakNumber with sub-breakpoint numbers refused
 * and looks up the user breakpoint. An unknown number fails with NO_SUCH_BREAKPOINT; otherwise the
 * breakpoint goes to consumeBp, whose result the command returns.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * 
 * Base for commands that act on a single breakpoint given by number.
 *
 */
public abstract class AbstractNumberBreakWithParamCommand extends AbstractDSCommand {
	/**
	 * Breakpoint text returned by consumeParameters during validate.
	 */
	private String bpExpr; 

	/**
	 * Constructor
	 * @param pe parsed command
	 * @param handle command handle
	 */
	public AbstractNumberBreakWithParamCommand(ParsedCommand pe, ICommandHandle handle) { 	
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException {
		// false refuses sub-breakpoint forms such as 2.1.
		BreakNumber breakNum = new BreakNumber(connection, execContext, bpExpr, false);
		IUserBreakpoint ubp = BreakpointHelper.getUserBreakpoint(connection, breakNum.userBpNum);
		if (ubp == null) {
			throw new DSException(Messages.NO_SUCH_BREAKPOINT.format(breakNum.userBpNum));
		} else {
			return consumeBp(connection, execContext, state, ubp);
		}
	}
	
	protected abstract ICommandResult consumeBp(IConnection connection, IExecutionContext execContext, DSInternalState state, 
			IUserBreakpoint ubp) throws DebugException;
	
	@Override
	public void validate(IConnection context) throws DSException {
		bpExpr = consumeParameters();
	}
	
	/**
	 * Reads the command's parameters and returns the text naming the breakpoint.
	 */
	protected abstract String consumeParameters() throws DSException;	
}
