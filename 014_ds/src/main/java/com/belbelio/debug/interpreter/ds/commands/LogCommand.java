/*
 * Dispatches a log command to one of its sub-commands. validate takes the first raw parameter as
 * the sub-command name and builds a new ParsedCommand whose command token is "log " plus that
 * name, with the remaining parameters. It asks the handle's child factory for the matching command
 * and then validates that command too. With no parameters, no sub-command is set, and
 * executeThisCommand adds an unknown-subcommand info message before deferring to
 * AbstractParentCommand.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;

import java.util.List;

/**
 * Superclass for all the log commands.
 */
public class LogCommand extends AbstractParentCommand
{
	/**
	 * @param pe
	 *            The ParsedCommand that was parsed on the command line
	 * @param handle
	 */
	public LogCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}
	
	@Override
	protected ICommandResult executeThisCommand(IConnection connection,
	                                            IExecutionContext execContext,
	                                            DSInternalState state)
	  throws PropertyException, DebugException
	{
		// User didn't specify a sub-command.
		getCommandResult().addInfo(Messages.UNKNOWN_LOG_SUBCOMMAND.format());
		return super.executeThisCommand(connection, execContext, state);
	}
	
	@Override
	public void validate(IConnection context, DSInternalState state) throws DSException
	{
		List<Parameter> params = super.getRawParameters();
		if (params.size() == 0)
		{
			// With no parameters the sub-command is cleared, so the parent has nothing to delegate
			// to.
			setSubCommandToExecute(null);
		}
		
		if (params.size() >= 1)
		{
			String logPrefix = "log ";
			ParsedCommand newParsedCommand = new ParsedCommand();
			Parameter param = params.get(0);
			// Both the plain and quoted forms get the "log " prefix, so for "log file out.txt" the
			// sub-command's token reads "log file" and its parameters are just [out.txt].
			newParsedCommand.setCommand(new Token(new StringBuilder(String.valueOf(logPrefix)).append(param.getValue())
			  .toString(),
			  new StringBuilder(String.valueOf(logPrefix)).append(param.getQuotedValue())
			    .toString()));
			
			newParsedCommand.setParameters(params.subList(1, params.size()));
			try
			{
				// Look up the sub-command in the child factory of this handle
				setSubCommandToExecute(handle.getChildFactory()
				  .getCommand(param.getValue(), newParsedCommand));
			}
			catch (CommandNotFoundException e)
			{
				// A name the child factory does not know ends validation with a DSException, and
				// the CommandNotFoundException is not kept as its cause.
				throw new DSException(Messages.UNKNOWN_LOG_SUBCOMMAND);
			}
			// The chosen sub-command checks its own remaining parameters here, so its validation
			// errors surface from this call.
			this.getSubCommandToExecute().validate(context, state);
		}
	}
}
