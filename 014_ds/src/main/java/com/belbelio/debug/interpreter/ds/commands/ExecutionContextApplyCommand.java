package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.DSCommandFactory;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Parser;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Applies a command to processors, cores or threads
 */
public abstract class ExecutionContextApplyCommand extends AbstractDSCommand {

	/**
	 * "all" targets every supported context. Any other value is evaluated as a C expression giving
	 * a debugger identifier.
	 */
	private static final String ALL = "all"; //$NON-NLS-1$

	/**
	 * Expression evaluator
	 */
	final private IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$

	/**
	 * The context to apply the command to
	 */
	private String applyTo;

	/** 
	 * The DS command to execute on the context.
	 */
	private ParsedCommand subCommandToExecute;

	/**
	 * Constructor
	 * 
	 * @param pe the parsed command expression
	 * @param handle the command handle
	 * @throws DebugException on failure
	 */
	public ExecutionContextApplyCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
		super(pe, handle);
	}

	/**
	 * Execute this command
	 * 
	 * @param connection the connection
	 * @param execContext the execution context to evaluate the symbol in
	 * @param state the interpreter state
	 * @return the result of performing the command
	 * @throws DebugException if an internal error occurs
	 */
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException {

		ICommandResult result = getCommandResult();

		// Saves the recompute flag. The finally block restores it on every path, including errors.
		boolean previousRecomputeExecContext = state.recomputeExecContext();
		
		try {
			IExecutionContext current = state.getCurrentExecutionContext();

			boolean found = false;
			boolean all= applyTo.equals(ALL);
			long switchTo;
			if (all) {
				// -1 matches no single context. It reaches getNoSuchContextMessage only if no
				// supported context exists.
				switchTo = -1;	// user asked for all threads / processors / cores
			} else {
				// Evaluate expression to read the context ID for the context we are switching to.
				IExpressionValue value = evaluator.evaluate(applyTo, connection.getSymbolContext(execContext));

				// A non-numeric result is rejected before it is read as a long.
				if (!SymbolUtil.isNumbericType(value.getTypeSymbol())) {
					throw new InvalidParametersException(Messages.PARAMETER_MUST_BE_NUMERIC.format(applyTo));
				}

				switchTo = value.readTypedAsLong(current);
			}

			DSCommandFactory commandFactory = state.getInterpreter().getCommandFactory();
			
			for (IExecutionContext t : connection.listActiveExecutionContexts()) {

				if (!isSupportedContext(t)) {
					// This context isn't supported by this command, so skip it.
					continue;
				}

				if (all || (t.getDebuggerIdentifier() == switchTo)) {
					found = true;

				    // Recomputing is off while each sub-command runs, and the saved value is
				    // restored afterwards.
				    state.recomputeExecContext(false);
					// Execute specified command on context
					String subCommandString = subCommandToExecute.getCommand().getValue();
					// A fresh command is built and validated for each context, so no per-run state
					// carries over between contexts.
					IDSCommand command = commandFactory.getCommand(subCommandString, subCommandToExecute);
					command.validate(connection, state);
					ICommandResult threadResult = command.execute(connection, t, state);
					result.addMessages(threadResult);

					// A single target stops after its match. "all" stops at the first context
					// whose accumulated result has errors.
					if (!all || result.hasErrors()) {
						break;
					}
				}
			}

			if (!found) {
				result.addError(new DSException(getNoSuchContextMessage(switchTo)));				
			}

			return result;
		} catch (DebugException de) {
			result.addError(de);
			return result;			
		} finally {
		    state.recomputeExecContext(previousRecomputeExecContext);			
		}
	}

	public void validate(IConnection context, DSInternalState state) throws DSException {
		// first check that we have the right number of parameters
		List<Parameter> params = getParameters();

		// At least a target and a sub-command are needed. "all" given alone gets its own message.
		if (params.size() < 2) {
			if (params.size() > 0 && params.get(0).getValue().equals(ALL)) {
				throw new DSException(Messages.NO_COMMAND_GIVEN_FOR_APPLY_ALL);
			} else {
				throw new DSException(getCommandParamsErrorMessage());
			}
		}

		applyTo = params.get(0).getValue();
		
		// Now take the sub command out of the canonical text and then parse it
		String original = getCanonicalText();
		// The sub-command is everything from the second parameter's offset to the end, reparsed so
		// its own parameters and spacing are kept. Only the first parsed command is used.
		int offset = params.get(1).getOffset();
		String commandLine = original.substring(offset, original.length());

		List<ParsedCommand> parsed = Parser.parse(commandLine, false);
		subCommandToExecute = parsed.get(0);
		
		DSCommandFactory factory = state.getInterpreter().getCommandFactory();
		// Looks the sub-command up only so an unknown name fails at validation. The returned
		// command is discarded and rebuilt per context in execute.
		factory.getCommand(subCommandToExecute.getCommand().getValue(), subCommandToExecute);
	}

	/**
	 * Contexts for which this returns false are skipped and never counted as found.
	 */
	protected abstract boolean isSupportedContext(IExecutionContext execContext);

	protected abstract IFormattedMessage getNoSuchContextMessage(long contextId);

	protected abstract IFormattedMessage getCommandParamsErrorMessage();
}
