/*
 * Moves the selected stack frame count levels toward level 0, prints it and makes it the current
 * level; the count defaults to 1.
 */
package com.belbelio.debug.interpreter.ds.commands.stack;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;

public class DownCommand extends AbstractStackCommand {

	public DownCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(final IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException {
		checkContextIsStopped(context, execContext);
		ICommandResult result = getCommandResult();

		CharArrayWriter caw = new CharArrayWriter();

		try {
			ISymbolContext symbolContext = state.getSymbolContext(execContext);
			// Example: current level 3 and "down 2" give level 1; a negative count raises the
			// level, so current level 1 with count -2 gives 3.
			int level = state.getCurrentStackLevel() - getCount(symbolContext);
			if (level < 0) {
				throw new DSException(Messages.AT_BOTTOM_OF_STACK);
			}
			IStackFrame stackFrame = selectStackFrame(context, level, execContext);
			// A null frame means the stack has fewer frames than the target level needs.
			if (stackFrame == null) {
				throw new DSException(Messages.AT_TOP_OF_STACK);
			}
			printStackFrame(state, caw, context, stackFrame, level);
			caw.append(Platform.LS);
			// The state changes only after the frame was found and printed, so any failure above
			// leaves the current level as it was.
			state.setStackLevel(level);
		} catch (DebugException e) {
			result.addError(e);
			return result;
		}

		// The printed frame is returned as one info message, with surrounding whitespace,
		// including the appended line separator, trimmed away.
		result.addInfo(new UnlocalisedMessage(caw.toString().trim()));
		return result;

	}

	@Override
	protected String getCommandName() {
		return "down";
	}

}
