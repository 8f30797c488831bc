/*
 * Echoes its argument text back as an info message. validate rebuilds the text from the canonical
 * command line by removing the command word and each option value and then trimming spaces.
 * execute passes that stored text through UnEscaper and reports the result, so validate must run
 * first.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.UnEscaper;

import java.io.CharArrayWriter;
import java.io.IOException;

public class EchoCommand extends AbstractDSCommand {

	/**
	 * Set by validate and read by execute.
	 */
	protected String expression = null;

	public EchoCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException {
		CharArrayWriter caw = new CharArrayWriter();
		try {
			// On an IOException the error is recorded, and whatever was written so far is still
			// reported below.
			caw.append(UnEscaper.unEscape(expression));
		} catch (IOException ioe) {
			addError(new DSException(new UnlocalisedMessage(ioe.getMessage()), ioe));
		}
		result.addInfo(new UnlocalisedMessage(caw.toString()));
		return getCommandResult();
	}

	public void validate(IConnection context) throws DSException {
		if (getParameters().size() < 1) {
			throw new DSException(Messages.MISSING_PARAMETERS.format());
		}

		// Remove echo command text from the canonical text and strip out options, to leave expression
		expression = getCanonicalText();
		// Only the first occurrence of the command word followed by a space is removed, which
		// leaves the rest of the line.
		expression = expression.replaceFirst(getCommandText() + " ", "");

		for (Parameter option : this.getOptions()) {
			// Each option value is removed at its first occurrence, wherever it appears in the
			// line.
			expression = expression.replaceFirst(option.getValue().toString(), "");
		}

		// Trim leading spaces and unescaped trailing spaces
		while (expression.charAt(0) == ' ') {
			expression = expression.substring(1);
		}

		// A trailing space preceded by a backslash is kept so that UnEscaper can turn it into a
		// literal space: "hi  " becomes "hi", while "hi\ " is left unchanged.
		while (expression.endsWith(" ") && !expression.endsWith("\\ ")) {
			expression = expression.substring(0, expression.length() - 1);
		}
	}

	/**
	 * A null destination counts as empty, so addString(null, "a") gives "a" rather than "nulla".
	 */
	protected String addString(String destString, String srcString) {
		return (destString == null) ? srcString : destString + srcString;
	}

	/**
	 * A null destination counts as empty, so addChar(null, 'x') gives "x".
	 */
	protected String addChar(String destString, char srcChar) {
		return (destString == null) ? String.valueOf(srcChar) : destString + srcChar;
	}
}
