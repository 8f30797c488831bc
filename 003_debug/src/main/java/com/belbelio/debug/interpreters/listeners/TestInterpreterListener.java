package com.belbelio.debug.interpreters.listeners;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.logging.ConsoleFormatter;
import com.belbelio.debug.logging.ILogContext;

import java.util.ArrayList;
import java.util.List;

/**
 * An IInterpreterListener that records results, errors and formatted output for tests.
 **/
public final class TestInterpreterListener extends CLIInterpreterListener {

	private StringBuilder output;
	private List<DebugException> errors;
	private List<ICommandResult> results;
	private final boolean autoReset;
	private ConsoleFormatter formatter = ConsoleFormatter.getInstance();

	/**
	 * Constructor.
	 */
	public TestInterpreterListener() {
		this(false);
	}

	/**
	 * Constructor.
	 * 
	 * @param autoReset
	 *            causes the TestInterpreter to automatically call {@link #reset()} when results are returned.
	 */
	public TestInterpreterListener(boolean autoReset) {
		this.autoReset = autoReset;
		this.results = new ArrayList<ICommandResult>();
		this.errors = new ArrayList<DebugException>();
		reset();
	}

	/**
	 * Constructor.
	 * 
	 * @param results
	 */
	public TestInterpreterListener(List<ICommandResult> results) {
		this(results, new ArrayList<DebugException>());
	}

	/**
	 * Constructor.
	 * 
	 * @param results
	 * @param errors
	 */
	public TestInterpreterListener(List<ICommandResult> results, List<DebugException> errors) {
		autoReset = false;
		this.results = results;
		this.errors = errors;
		// reset() empties the supplied lists, so whatever the caller had put in them is lost.
		// After that, the caller's lists collect every result and error recorded here.
		reset();
	}

	/**
	 * Resets the listener for re-usability.
	 */
	public void reset() {
		output = new StringBuilder();
		errors.clear();
		results.clear();
	}

	/**
	 * Get the output in plain text.
	 * 
	 * @return the output
	 */
	public String getOutput() {
		return output.toString();
	}

	/**
	 * @return the errors
	 */
	public List<DebugException> getErrors() {
		return errors;
	}

	/**
	 * @return the results
	 */
	public List<ICommandResult> getResults() {
		return results;
	}

	/**
	 * Overrides the parent without calling it: nothing is logged, hasError is not set and no
	 * output text is added. The error is recorded both on its own and wrapped in a CommandResult.
	 */
	@Override
	public void handleError(DebugException de, ILogContext context) {
		errors.add(de);
		ICommandResult result = new CommandResult();
		result.addError(de);
		results.add(result);
	}

	@Override
	public void commandExecuted(ICommandResult result, ILogContext context) {
		// With autoReset, each command first clears output, errors and results. The getters then
		// show only the latest command, and errors from earlier handleError calls are discarded.
		if (autoReset) {
			reset();
		}
		results.add(result);
		// format using the console formatter
		for (ICommandMessage message : result.getInfos()) {
			output.append(formatter.info(message.getMessage()));
		}
		for (ICommandMessage message : result.getWarnings()) {
			if (message.getException() != null) {
				output.append(formatter.warn(message.getException()));
				// Exceptions attached to warnings are also recorded as errors.
				errors.add(message.getException());
			} else {
				output.append(formatter.warn(message.getMessage()));
			}
		}
		for (ICommandMessage message : result.getErrors()) {
			if (message.getException() != null) {
				output.append(formatter.error(message.getException()));
				errors.add(message.getException());
			} else {
				output.append(formatter.error(message.getMessage()));
			}
		}
	}

	/**
	 * Checks if there were no errors.
	 * 
	 * @return true if no errors have been seen
	 */
	public boolean isErrorFree() {
		// Counts the errors list instead of the parent's flag. So a warning carrying an exception
		// makes this false, and the count survives later commands unless reset() is called.
		if (errors.size() == 0)
			return true;
		return false;
	}

}
