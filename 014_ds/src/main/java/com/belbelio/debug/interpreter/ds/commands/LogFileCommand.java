/*
 * Implements log file. With one parameter, execute resolves it to a path through the debugger
 * state and redirects logging there via LogFactory.changeLogTargetFile. With no parameter, it
 * passes null and announces stdout as the target. validate rejects more than one parameter. An
 * IOException while switching is logged at debug level and added to the result as an error, so the
 * command still returns normally.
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

import java.io.IOException;

/**
 * Command to set the log file.
 */
public class LogFileCommand extends AbstractDSCommand
{

	/**
	 * Stored for logging
	 */
	Log log = LogFactory.getLog(LogFileCommand.class);

	/**
	 * Constructor
	 * 
	 * @param pe
	 *            The ParsedCommand that was parsed on the command line
	 * @param handle
	 */
	public LogFileCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context,
	                              IExecutionContext execContext,
	                              DSInternalState state)
	  throws DSException, DebugException
	{
		ICommandResult result = getCommandResult();
		// Null means no file was named, and it stays null when no parameter is given.
		String file = null;
		if (getRawParameters().size() == 0)
		{
			log.debug("log file"); //$NON-NLS-1$
		}
		else
		{
			Parameter p = getRawParameters().get(0);
			// get the real file name
			file = p.getValue();

			log.debug(new StringBuilder("log file ").append(p.getValue()).toString()); //$NON-NLS-1$
		}
		if (file != null)
			file = state.parsePath(file).getPath();
		try
		{
			// The diversion message is logged before the switch, so it goes to whichever target is
			// in effect before the change.
			log.info(Messages.DIVERTING_LOGGING.format(file == null ? "stdout" : file)); //$NON-NLS-1$
			LogFactory.changeLogTargetFile(file);
		}
		catch (IOException ioe)
		{
			log.debug("IOException setting up logging: ", ioe); //$NON-NLS-1$
			result.addError(new DebugException(Messages.LOG_FILE_ERROR.format(ioe.getMessage()), ioe));
		}
		return result;
	}

	@Override
	public void validate(IConnection context) throws DSException
	{
		// Zero parameters are allowed here, unlike log config, which needs exactly one.
		if (getRawParameters().size() > 1)
			throw new InvalidParametersException(Messages.LOG_FILE_ONE_PARAM);
	}

}
