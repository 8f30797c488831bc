/*
 * Logs every message of a command result through a static class logger: messages carrying an
 * exception go to consumeException and plain messages to consumeMessage, each with the message's
 * own severity. handleError sends a single exception through consumeException at error severity.
 * The hasError flag is the only state. It is cleared at the start of each commandExecuted and set
 * when an error-severity exception is consumed, and isErrorFree reports its negation.
 */
package com.belbelio.debug.interpreters.listeners;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage.Severity;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * CLIInterpreterListener is a simple commandline interpreter listener that logs command results.
 * 
 */
public class CLIInterpreterListener implements IInterpreterListener {

	/**
	 * Log for printing results to the console
	 */
	private static final Log log = LogFactory.getLog(CLIInterpreterListener.class);

	/**
	 * Set only by consumeException for ERROR severity, so plain messages never make the listener
	 * report errors, whatever their severity.
	 */
	protected boolean hasError;

	@Override
	public void commandExecuted(ICommandResult result, ILogContext context) {
		// Cleared before scanning so that an error from an earlier command does not affect
		// isErrorFree for this result; errors passed to handleError afterwards set it again.
		hasError = false;
		List<ICommandMessage> infos = result.getMessages();
		for (ICommandMessage info : infos) {
			DebugException exp = info.getException();
			if (exp != null) {
				consumeException(exp, info.getSeverity(), context);
			} else {
				consumeMessage(info, info.getSeverity());
			}
		}
	}

	@Override
	public void handleError(DebugException debugException, ILogContext context) {
		consumeException(debugException, Severity.ERROR, context);
	}

	@Override
	public boolean isErrorFree() {
		return !hasError;
	}

	/**
	 * Only INFO and WARNING are logged; plain messages of any other severity fall to the default
	 * branch and produce no output.
	 */
	private void consumeMessage(ICommandMessage info, Severity severity) {
		IFormattedMessage message = info.getMessage();
		switch (severity) {
			case INFO:
				if (log.isInfoEnabled()) {
					log.info(message);
				}
				break;
			case WARNING:
				if (log.isWarnEnabled()) {
					log.warn(message);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * A WARNING exception is logged but leaves hasError unchanged. An ERROR exception sets
	 * hasError even when error logging is disabled, so isErrorFree does not depend on the log
	 * level.
	 */
	private void consumeException(DebugException ex, Severity severity, ILogContext context) {
		switch (severity) {
			case WARNING:
				if (log.isWarnEnabled()) {
					log.warn(ex, context);
				}
				break;
			case ERROR:
				if (log.isErrorEnabled()) {
					log.error(ex, context);
				}
				hasError = true;
				break;
			default:
				break;
		}
	}

}
