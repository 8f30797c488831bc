/*
 * Unloads the symbols of every shared library for the given execution context. validate allows no
 * flags and no parameters, and execute leaves the work to the connection's dynamic library
 * control, adding no message of its own.
 */
package com.belbelio.debug.interpreter.ds.commands.sharedlib;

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

/**
 * Implements "nosharedlibrary": unloads the symbols of all shared libraries.
 */
public class NoSharedLibraryCommand extends AbstractDSCommand {

	public NoSharedLibraryCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException {
		// Success is silent: the result is returned empty.
		connection.getDynamicLibraryControl().unloadAllSymbols(execContext);
		return getCommandResult();
	}

	@Override
	protected void validate(IConnection context) throws DSException {
		checkNoFlags();
		// Any parameter at all is an error, whatever its text.
		if (getParameters().size() > 0) {
			throw new DSException(Messages.COMMAND_TAKES_NO_ARGS);
		}
	}
}
