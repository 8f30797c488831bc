/*
 * Implements a command that stops a running execution context. validate refuses any argument, and
 * execute asks the run control to stop the context unless it is already stopped.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * <p>Implements the, DS-5 implementation of the INTERRUPT command for multi-threaded applications</p> <p>
 */
public class InterruptCommand extends AbstractDSCommand {

	/**
	 * Constructor.
	 * @param pe the parsed command.
	 * @param handle a {@link ICommandHandle}
	 */
	public InterruptCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {
		ICommandResult result = getCommandResult();
		// An already stopped context produces only a warning in the result, so repeating the
		// command does not call stop again.
		if (context.isStopped(execContext)) {
			result.addWarning(Messages.TARGET_IS_NOT_RUNNING.format());
		} else {
			context.getRunControl().stop(execContext);
		}
		return result;
	}
	
	@Override
	public void validate(IConnection context) throws DSException {
		// Any raw parameter, whatever its form, makes validation fail with the flags-or-parameters
		// message.
		List<Parameter> rawParams = getRawParameters();
		if (rawParams.size() > 0) {
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS);
		}
	}
}
