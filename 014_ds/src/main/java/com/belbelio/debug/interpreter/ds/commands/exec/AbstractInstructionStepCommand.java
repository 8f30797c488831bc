/*
 * Runs an instruction-level step for subclasses along the same path as the high-level variant,
 * except that no step-mode setting is read and stepAction receives a null step option. Errors are
 * recorded in the command result rather than thrown, with cancellations kept as they are and other
 * DebugExceptions wrapped in the stepping-failed message.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * <p>Common functionality for stepping commands.</p> <p>
 */
public abstract class AbstractInstructionStepCommand extends AbstractStepCommand {

	/**
	 * Default constructor.
	 * @param pe the parsed command.
	 * @param handle a command handle.
	 */
	public AbstractInstructionStepCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, 
				      IExecutionContext execContext, 
				      DSInternalState state)
		throws DSException {
		ICommandResult result = getCommandResult();
		try {
			IRunControl control = context.getRunControl();
			// Calling super.shouldWait binds to the AbstractStepCommand version, so a subclass
			// override of shouldWait would not change whether this step blocks.
			stepAction(state.getSymbolContext(execContext), control, null, super.shouldWait(context));
		}  catch (OperationCancelledException oce) {
			result.addError(oce);
		} catch (DebugException de) {
			result.addError(new DebugException(Messages.STEPPING_FAILED, de));
		}
		return result;
	}
}
