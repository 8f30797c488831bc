/*
 * Implements the "up" stack command: it shifts the selected stack level by the command's count,
 * shows the frame at the new level and stores that level in the interpreter state.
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

/**
 * The "up" command.
 */
public class UpCommand extends AbstractStackCommand {
	
	/**
	 * @param parsedCommand The parsed command.
	 * @param commandHandle The command handle.
	 */
	public UpCommand(ParsedCommand parsedCommand, ICommandHandle commandHandle) {
		super(parsedCommand, commandHandle);
	}

	/**
	 * The state's level changes only after the frame has been found and printed, so a rejected or
	 * failed move leaves it as it was.
	 */
	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState interpreterState) throws DSException, DebugException {
		checkContextIsStopped(connection, execContext);
		
		ICommandResult result = getCommandResult();
		CharArrayWriter caw = new CharArrayWriter();
		try {
			ISymbolContext symbolContext = interpreterState.getSymbolContext(execContext);
			// The count is added to the current level: current level 1 with count 2 selects level
			// 3, and current level 0 with count -1 gives -1, which is rejected as the bottom of
			// the stack.
			int level = interpreterState.getCurrentStackLevel() + getCount(symbolContext);
			if (!(level >= 0)) {
				throw new DSException(Messages.AT_BOTTOM_OF_STACK);
			}
			// No frame at that level means the move went past the last frame, reported as the top
			// of the stack.
			IStackFrame stackFrame = selectStackFrame(connection, level, execContext);
			if (stackFrame == null) {
				throw new DSException(Messages.AT_TOP_OF_STACK);
			}
			printStackFrame(interpreterState, caw, connection, stackFrame, level);
			caw.append(Platform.LS);
			interpreterState.setStackLevel(level);
		} catch (DebugException e) {
			// A DebugException caught here ends the command with only an error in the result and
			// no frame text.
			result.addError(e);
			return result;
		}
		// Trimming drops the line separators appended after the frame.
		final String message = caw.toString().trim();
		result.addInfo(new UnlocalisedMessage(message));
		return result;
	}

	@Override
	protected String getCommandName() {
		return "up"; //$NON-NLS-1$
	}

}
