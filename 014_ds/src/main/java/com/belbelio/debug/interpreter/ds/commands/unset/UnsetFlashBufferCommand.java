/*
 * Implements a command that takes no parameters and, when executed, clears both the code buffer
 * and the data buffer held by the connection's flash programming info; validate rejects any raw
 * parameter before execution.
 */
package com.belbelio.debug.interpreter.ds.commands.unset;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * <p>
 * Class to handle unsetting the flash code and data buffers
 * </p>
 */
public class UnsetFlashBufferCommand extends AbstractDSCommand
{

	/**
	 * Constructs the command from the parsed command.
	 * 
	 * @param pe
	 * @param handle 
	 */
	public UnsetFlashBufferCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
	{
		// The code buffer is cleared before the data buffer, both through the same connection, and
		// the command adds no message of its own, so a successful run returns the result
		// unchanged.
		context.getFlashProgrammingInfo().unsetCodeBuffer();
		context.getFlashProgrammingInfo().unsetDataBuffer();

		return getCommandResult();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(IConnection context) throws DSException
	{
		// Raw parameters include options, so even a lone slash-prefixed flag is rejected here, not
		// just a plain argument.
		if (getRawParameters().size() > 0)
		{
			throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS);
		}
	}
}
