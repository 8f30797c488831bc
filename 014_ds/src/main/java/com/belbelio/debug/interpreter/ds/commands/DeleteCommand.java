package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.AbstractNumberBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.DeleteBreakpoint;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Delete either runs a matching sub-command or, when none matches, deletes breakpoints through
 * DeleteBreakpoint.
 */
public class DeleteCommand extends AbstractParentCommand {

	private AbstractNumberBreakCommand bp = null;

	public DeleteCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
		bp = new DeleteBreakpoint(pe, handle);
	}

	@Override
	protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext,
			DSInternalState state) throws DSException {
		// The breakpoint form goes to the DeleteBreakpoint built in the constructor from the same
		// parsed command.
		return bp.execute(context, execContext, state);
	}

	@Override
	public void validate(IConnection context, DSInternalState state) throws DSException {
		List<Parameter> params = getParameters();

		if (params.size() == 0) {
			// Its been typed with no args so we assume it is a breakpoint.
			bp.validate(context, state);
		} else {

			try {
				// It had some params so it look to see if the sub command exists.
				super.validate(context, state);
			} catch (CommandNotFoundException e) {
				// It didn't so assume it is a breakpoint
				bp.validate(context, state);
				// Only CommandNotFoundException falls back to the breakpoint form. Any other
				// DSException from super.validate propagates.
				return;
			}
		}
	}
}
