/*
 * Implements log config. validate requires exactly one raw parameter. execute treats that
 * parameter as a logging configuration: unless LogFactory recognises it as a built-in
 * configuration, it is resolved to an absolute path through the debugger state, and then it is
 * passed to LogFactory.changeLogLevel. A FormattedException from that call is added to the command
 * result as an error rather than thrown.
 */
package com.belbelio.debug.interpreter.ds.commands;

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
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.FormattedException;

public class LogConfigCommand extends AbstractDSCommand
{
	
	/**
	 * Stored for logging
	 */
	Log log = LogFactory.getLog(LogConfigCommand.class);
	
	/**
	 * @param pe
	 *            The ParsedCommand that was parsed on the command line
	 * @param handle
	 *            The command handle
	 */
	public LogConfigCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}
	
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
	  throws DSException, DebugException
	{
		ICommandResult result = getCommandResult();
		// get(0) depends on validate having run first, because an empty parameter list would make
		// it throw here.
		Parameter p = getRawParameters().get(0);
		String value = p.getValue();
		// Built-in configuration names are passed through unchanged, and any other value is
		// treated as a path and resolved by the state.
		if (!LogFactory.isBuiltInConfig(value))
			value = state.parsePath(value).getAbsolutePath();
		if (log.isDebugEnabled())
			log.debug(new StringBuilder("log config ").append(value).toString());
		try
		{
			LogFactory.changeLogLevel(value);
		}
		catch (FormattedException de)
		{
			// The failure is wrapped with the LOG_CONFIG_FAILED message, so the caller gets a
			// result with an error instead of an exception.
			result.addError(new DebugException(Messages.LOG_CONFIG_FAILED, de));
		}
		return result;
	}
	
	@Override
	public void validate(IConnection context) throws DSException
	{
		if (getRawParameters().size() != 1)
		{
			throw new InvalidParametersException(Messages.LOG_CONFIG_ONE_PARAM);
		}
	}
	
}
