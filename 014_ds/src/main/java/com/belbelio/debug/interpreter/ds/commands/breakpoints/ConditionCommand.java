/*
 * Attaches a condition expression to an existing breakpoint. consumeParameters takes the first raw
 * parameter as the breakpoint expression it returns. It joins the remaining parameters into
 * bpCond. consumeBp then applies bpCond to the chosen breakpoint, so it depends on
 * consumeParameters having run first.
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
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Handler for processing any 'condition' commands.
 */
public class ConditionCommand extends AbstractNumberBreakWithParamCommand {

	/**
	 * Set only by consumeParameters. With a single parameter it is the empty string.
	 */
	private String bpCond;

	/**
	 * @param pe            the command line
	 * @param handle invocation data
	 */
	public ConditionCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	protected ICommandResult consumeBp(IConnection connection, IExecutionContext execContext, DSInternalState state, final IUserBreakpoint ubp) throws DebugException {
		ubp.setCondition(connection, bpCond);
		return getCommandResult();
	}

	@Override
	protected String consumeParameters() throws DSException {
		List<Parameter> params = getRawParameters();

		// One parameter is the minimum: a breakpoint expression with no condition words is
		// accepted.
		if (params.size() < 1) {
			throw new DSException(Messages.BAD_NUMBER_OR_MORE.format(getCommandText(), 1));
		}

		String bpExpr = params.get(0).getValue();

		StringBuilder b = new StringBuilder();
		String separator = "";
		// The condition starts at index 1 and joins quoted values with single spaces. For example,
		// parameters 2, i, ==, 0 give the expression "2" and the condition "i == 0".
		for (int i = 1; i < params.size(); ++i) {
			b.append(separator);
			b.append(params.get(i).getQuotedValue());
			separator = " ";
		}
		bpCond = b.toString();

		return bpExpr;
	}
}
