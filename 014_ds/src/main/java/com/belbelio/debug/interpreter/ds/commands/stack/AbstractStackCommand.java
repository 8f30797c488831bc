/*
 * Shared base for the stack-navigation commands: it reads an optional single count argument during
 * validation, turns it into an integer on demand, walks the target's stack to a frame by level and
 * prints a frame. validate must run before getCount, because getCount reads the countExpression
 * field that validate sets. Level 0 is the frame returned by getTopStackFrame, and each higher
 * level is one more nextStackFrame step.
 */
package com.belbelio.debug.interpreter.ds.commands.stack;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;

import java.io.CharArrayWriter;
import java.util.List;

public abstract class AbstractStackCommand extends AbstractDSCommand {

	public AbstractStackCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	protected abstract String getCommandName();

	/**
	 * Raw text of the single count argument, or null when the command was given none; set only by
	 * validate.
	 */
	private String countExpression;

	@Override
	public void validate(IConnection connection) throws DSException {
		// sometimes this expression gets split into mutiple options/paramters when
		// it would be more sensible to make it one parameter
		// so do some tidyup...
		if (getOptions().size() > 0) {
			// Only the first option is checked: an argument such as -2 can arrive as an option, so
			// it is moved to the end of the parameter list, keeping its text, quoting and offset.
			Parameter opt = getOptions().get(0);
			if (opt.getValue().startsWith("-")) {
				getOptions().remove(opt);
				Parameter p = new Parameter(new Token(opt.getValue(), opt.getQuotedValue()), opt.getOffset());
				getParameters().add(p);
			}
		}

		List<Parameter> params = getParameters();
		// At most one argument is allowed; once a count is given, any options still left are
		// rejected.
		if ((params == null) || (params.size() > 1)) {
			throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandName(), 1, ""));
		} else if (params.size() > 0) {
			countExpression = params.get(0).getValue();
			List<Parameter> flags = getOptions();
			if ((flags != null) && (flags.size() != 0)) {
				throw new DSException(Messages.COMMAND_TAKES_NO_FLAGS.format(getCommandName()));
			}
		} else {
			countExpression = null;
		}
	}

	protected int getCount(ISymbolContext symbolContext) throws DebugException {
		return getCount(symbolContext, 1);
	}

	/**
	 * Returns defaultCount when no argument was given, otherwise evaluates the stored expression
	 * through parseInteger with the given symbol context.
	 */
	protected int getCount(ISymbolContext symbolContext, int defaultCount) throws DebugException {
		if (countExpression == null) {
			return defaultCount;
		} else {
			return (int) parseInteger(symbolContext, countExpression);
		}
	}

	protected IStackFrame selectStackFrame(IConnection connection, int level, IExecutionContext execContext)
			throws DebugException {
		IStackWalker stackWalker = connection.getStackContext().getStackWalker();

		IStackFrame stackFrame = stackWalker.getTopStackFrame(execContext);
		// Takes level steps from the top frame, so level 0 returns the top frame and level 2 makes
		// two nextStackFrame calls; returns null as soon as the walker runs out, and a negative
		// level returns the top frame.
		for (int l = 1; l <= level; ++l) {
			stackFrame = stackWalker.nextStackFrame(stackFrame);
			if (stackFrame == null)
				break;
		}
		return stackFrame;
	}

	protected void printStackFrame(DSInternalState state, CharArrayWriter caw, IConnection connection,
			IStackFrame stackFrame, int level) throws PropertyException, DebugException {
		StackPrinter printer = new StackPrinter();
		printer.printStackFrame(connection, state, stackFrame, level, caw);
	}

}
