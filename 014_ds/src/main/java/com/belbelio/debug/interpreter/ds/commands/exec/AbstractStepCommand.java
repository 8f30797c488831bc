package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.settings.BlockingRunControlSetting;

import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>Common functionality for stepping commands.</p> <p> 
 */
public abstract class AbstractStepCommand extends AbstractDSCommand {

	/** Optional user-provided argument */
	protected String countExpression;
	/**
	 * A regular expression that matches decimal and hexadecimal numbers.
	 */
	protected static final Pattern numberMatcher = Pattern.compile("(?:([0-9]+)|(0x)([0-9A-Fa-f]+))");

	/**
	 * Default constructor.
	 * @param pe the parsed command.
	 * @param handle  a {@link ICommandHandle}
	 */
	public AbstractStepCommand(ParsedCommand pe, ICommandHandle handle) {		
		super(pe, handle);
	}

	/**
	 * Accepts zero or one parameter. With none, the count expression becomes "1". With one, the
	 * parameter is kept unevaluated for getCount and flags are rejected. A null list or more than
	 * one parameter fails with the argument-count error.
	 */
	@Override
	public void validate(IConnection context)
		throws DSException {
		List<Parameter> params = getParameters();
		if (params != null && (params.size() <= 1 || params.size() == 0)) {
			if (params.size() == 0) {
				countExpression = "1";
			} else {
				countExpression = params.get(0).getValue();
				List<Parameter> flags = getOptions();
				if (flags != null && flags.size() != 0) {
					throw new DSException(Messages.COMMAND_TAKES_NO_FLAGS.format(getCommandName()));
				}
			}				
		} else {
			throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandName(), 1, ""));
		}
	}		

	/**
	 * Override for the name of the command to be used in formatting error messages.
	 * @return the name of the command.
	 */
	protected abstract String getCommandName();

	/**
	 * Implemented to perform the stepping action.
	 * @param symbolContext the symbol context.
	 * @param control an instance of {@link IRunControl}.
	 * @param stepOption an instance of {@link IRunControl.StepOption}.
	 * @param isSync true if the step action should be executed synchronously. 
	 * @throws DebugException if stepping failed.
	 */
	protected abstract void stepAction(ISymbolContext symbolContext, 
			   IRunControl control,
			   IRunControl.StepOption stepOption, 
			   boolean isSync)
		throws DebugException;

	/**
	 * Only the ON state of the blocking run-control setting makes the step synchronous; every
	 * other state returns false.
	 */
	protected boolean shouldWait(IConnection context) throws SettingsException {
		BlockingRunControlSetting.BlockingRunControl state =
			context.getSettingsRegistry().
				findSetting(BlockingRunControlSetting.KEY).
			getState();
		switch (state) {
			case ON:
				return true;
			default:
				return false;
		}
		
	}

	/**
	 * Evaluates the count expression.
	 * @param symbolContext a symbol context for evaluating expressions
	 * @return the step count.
	 * @throws DebugException if the command parameter is not an integer
	 */
	protected int getCount(ISymbolContext symbolContext)
		throws DebugException {
		// The expression is evaluated when the step runs, not in validate. The result is cast to
		// int, so a value outside int range is not kept as given.
		return (int) parseInteger(symbolContext, countExpression);
	}
}
