/*
 * Handles a format-level dump command given without its memory or value subcommand. It fails at
 * once by throwing a DebugException with the "argument required" message.
 */
package com.belbelio.debug.interpreter.ds.commands.dump;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class DumpFormatCommand extends AbstractParentCommand
{

	public DumpFormatCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext,
			DSInternalState state) throws DebugException
	{
		// Unlike the top-level dump command, this throws instead of adding the error to the
		// result, so no result is returned.
		throw new DebugException(Messages.ARGUMENT_REQUIRED);
	}
}
