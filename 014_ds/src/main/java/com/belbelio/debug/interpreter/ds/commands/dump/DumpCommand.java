/*
 * Handles a bare dump command given without a subcommand. It records an "argument required" error
 * on the command result instead of throwing, then defers to the parent command's own handling and
 * returns that result.
 */
package com.belbelio.debug.interpreter.ds.commands.dump;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class DumpCommand extends AbstractParentCommand
{

	public DumpCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext,
			DSInternalState state) throws PropertyException, DebugException
	{
		// The error is added rather than thrown, so execution still continues into the superclass
		// implementation, whose result carries the error back to the caller.
		getCommandResult().addError(new DSException(Messages.ARGUMENT_REQUIRED.format()));
		return super.executeThisCommand(context, execContext, state);
	}
}
