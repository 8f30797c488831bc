package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.DisableBreakpoint;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Disable either runs a matching sub-command or, when none matches, disables breakpoints through
 * DisableBreakpoint.
 */
public class DisableCommand extends AbstractParentCommand {

	private DisableBreakpoint bp = null;

	public DisableCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
		bp = new DisableBreakpoint(pe, handle);
	}

	@Override
	protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext,
			DSInternalState state) throws DSException {
		// The breakpoint form goes to the DisableBreakpoint built from the same parsed command.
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
				// Only CommandNotFoundException falls back to the breakpoint form. Other
				// DSExceptions propagate.
				return;
			}
		}
	}
}
