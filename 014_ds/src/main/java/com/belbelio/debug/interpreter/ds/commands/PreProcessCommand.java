/*
 * Runs an expression through ExpressionPreProcessor and reports the processed text as one info
 * message. validate must run before execute. It stores the expression as everything in the
 * canonical command text from the first parameter's offset to the end, or an empty string when
 * there are no parameters.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.antlr.ExpressionPreProcessor;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.List;

/**
 * Command to preprocess an expression
 */
public class PreProcessCommand extends AbstractDSCommand {
	/**
	 * Expression
	 */
	private String expression;

	/**
	 * Constructor.
	 * 
	 * @param pe
	 *            The parsed command
	 * @param handle
	 */
	public PreProcessCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection,
			IExecutionContext execContext, DSInternalState state)
			throws DebugException {
		ExpressionPreProcessor preProcessor = new ExpressionPreProcessor();
		// The symbol context comes from the connection for the current execution context, so the
		// preprocessing depends on where execution currently stands.
		String processed = preProcessor.process(
				connection.getSymbolContext(execContext), expression);
		ICommandResult result = getCommandResult();
		result.addInfo(new UnlocalisedMessage(processed));
		return result;
	}

	@Override
	public void validate(IConnection context, DSInternalState state)
			throws DSException {
		List<Parameter> params = getParameters();
		if (params.size() == 0) {
			expression = "";
		} else {
			Parameter firstParam = params.get(0);
			String rawText = getCanonicalText();
			// Taking the raw tail keeps the original spacing. For example, for a canonical text "x
			// a  +  b" whose first parameter starts at offset 2, the expression is "a  +  b" with
			// its spaces intact.
			expression = rawText.substring(firstParam.getOffset(),
					rawText.length());
		}
	}
}
