/*
 * Runs a source-level step for subclasses: execute reads the run control and the step-mode setting
 * from the connection, turns the setting into a step option, and passes both to the subclass
 * stepAction. It also passes the symbol context for the execution context, and whether the
 * blocking run-control setting asks the step to wait.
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
import com.belbelio.debug.interpreter.ds.settings.StepModeSetting;

/**
 * <p>Common functionality for high-level stepping commands.</p> <p>
 */
public abstract class AbstractHighLevelStepCommand extends AbstractStepCommand {

	/**
	 * Default constructor.
	 * @param pe the parsed command.
	 * @param handle a command handle.
	 */
	public AbstractHighLevelStepCommand(ParsedCommand pe, ICommandHandle handle) {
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
			// The step mode is read each time the command runs, so a changed setting applies to
			// the next step without recreating the command.
			StepModeSetting setting = context.getSettingsRegistry().findSetting(StepModeSetting.KEY);
			IRunControl.StepOption stepOption = setting.getStepOption();
			// Failures go into the result instead of propagating: a cancellation is added
			// unchanged, and any other DebugException is wrapped in the stepping-failed message.
			stepAction(state.getSymbolContext(execContext), control, stepOption, shouldWait(context));
		}  catch (OperationCancelledException oce) {
			result.addError(oce);
		} catch (DebugException de) {
			result.addError(new DebugException(Messages.STEPPING_FAILED, de));
		}
		return result;
	}
}
