/*
 * Sets how many hits of a breakpoint are ignored. consumeParameters requires exactly two
 * parameters. It returns the first as the breakpoint expression and parses the second into
 * ignoreCount. consumeBp then passes ignoreCount to the chosen breakpoint.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Handler for processing any 'ignore' commands.
 */
public class IgnoreCommand extends AbstractNumberBreakWithParamCommand {

	/**
	 * Holds the value parsed by consumeParameters, which is never negative.
	 */
	private int ignoreCount;

	/**
	 * @param pe            the command line
	 * @param handle invocation data
	 */
	public IgnoreCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	protected ICommandResult consumeBp(IConnection connection, IExecutionContext execContext, DSInternalState state, final IUserBreakpoint ubp) throws DebugException {
		ubp.setIgnoreCount(connection, ignoreCount);
		return getCommandResult();
	}

	@Override
	protected String consumeParameters() throws DSException {
		List<Parameter> params = getParameters();

		// Exactly two parameters are required. For example, "ignore 4 10" yields the breakpoint
		// string "4" and an ignoreCount of 10.
		if (params.size() != 2) {
			throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandText(), 2));
		}

		String breakString = params.get(0).getValue();
		String ignoreString = params.get(1).getValue();

		this.ignoreCount = DSIntParser.parseInt(ignoreString);
		// A negative count is clamped rather than rejected, so -3 becomes 0.
		if (this.ignoreCount < 0) {
			this.ignoreCount = 0;
		}

		return breakString;
	}

}
