/*
 * Reports the shell's current working directory as an info message. It takes no flags and no
 * parameters.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class PWDCommand extends AbstractDSCommand {

	public PWDCommand(ParsedCommand pc, ICommandHandle handle) {
		super(pc, handle);
	}

	@Override
	public ICommandResult execute(IConnection context,
			IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException {

		// The directory is read from the shared state at execution time, so the message reflects
		// any earlier change of directory.
		getCommandResult().addInfo(Messages.WORKING_DIRECTORY.format(state.getCurrentWorkingDirectory()));
		return getCommandResult();
	}

	@Override
	public void validate(IConnection context) throws DSException {

		// Flags are checked before parameters, so a command with both reports the flags error.
		if (!getOptions().isEmpty()) {
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
		}
		if (!getParameters().isEmpty()) {
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		}
	}

}
