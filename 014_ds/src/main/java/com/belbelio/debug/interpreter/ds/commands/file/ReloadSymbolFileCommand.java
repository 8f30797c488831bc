/*
 * Reloads symbols for one image file on the target connection. `validate` must run first, because
 * it stores the single required path that `execute` later resolves through the shell state. Before
 * any reload is started, `execute` rejects a path that does not exist or cannot be read.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.io.File;

public class ReloadSymbolFileCommand extends AbstractDSCommand {

	private String path;
	public ReloadSymbolFileCommand(ParsedCommand pc, ICommandHandle handle) {
		super(pc, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
			throws DebugException {
		// The stored path is resolved by the shell state rather than used directly.
		File file = state.parsePath(path);
		
		if (!file.exists()) {
			throw new DSException(Messages.UNABLE_TO_FIND_IMAGE.format(file.getAbsolutePath()));
		} else if (!file.canRead()) {
			throw new DSException(Messages.FILE_READ_PERMISSIONS.format(file.getAbsolutePath()));
		}
		
		// A new progress job labelled with the file name is created for each reload.
		IUpdatableProgressMonitor job = new ProgressJob(connection, Messages.LOADING_SYMBOLS.format(file.getName()));
		
		// The image control service reloads symbols from the resolved file for the given execution
		// context.
		connection.getImageControl().reloadSymbols(execContext, job, file);
		
		return getCommandResult();
	}

	@Override
	public void validate(IConnection context, DSInternalState state)
			throws DSException {
		// Exactly one raw parameter is required. Zero and two or more parameters each give their
		// own error.
		if (getRawParameters().size() == 0) {
			throw new DSException(Messages.MUST_SPECIFY_FILE);
		}
		if (getRawParameters().size() > 1) {
			throw new DSException(Messages.ONLY_ONE_PARAMETER_EXPECTED);
		}
		path = getRawParameters().get(0).getValue();
	}
}
