/*
 * Selects a stack frame by absolute level, prints it and makes that level current; without an
 * argument the count defaults to the current level, so the current frame is printed again.
 */
package com.belbelio.debug.interpreter.ds.commands.stack;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;

public class FrameCommand extends AbstractStackCommand {

	public FrameCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(final IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException {
		checkContextIsStopped(context, execContext);
		ICommandResult result = getCommandResult();
		CharArrayWriter caw = new CharArrayWriter();

		int count = getCount(state.getSymbolContext(execContext), state.getCurrentStackLevel());

		// A negative count is thrown here, before the try block, so it leaves execute instead of
		// being added to the result.
		if (count < 0) {
			throw new DSException(Messages.INVALID_ARGUMENT.format(count, getCommandName(), getCommandName()));
		}
		IStackWalker stackWalker = context.getStackContext().getStackWalker();
		IStackFrame stackFrame = stackWalker.getTopStackFrame(execContext);
		try {
			// Walks count frames down from the top; for example "frame 2" makes two nextStackFrame
			// calls and fails with NO_STACK_FRAME if either returns null.
			for (int l = 1; l <= count; ++l) {
				stackFrame = stackWalker.nextStackFrame(stackFrame);
				if (stackFrame == null) {
					throw new DSException(Messages.NO_STACK_FRAME.format(count));
				}
			}
			printStackFrame(state, caw, context, stackFrame, count);
			caw.append(Platform.LS);
			// The new level is stored only after the frame was printed.
			state.setStackLevel(count);
		} catch (DebugException e) {
			result.addError(e);
			return result;
		}
		// Returns the printed frame text as one info message, trimmed of surrounding whitespace.
		result.addInfo(new UnlocalisedMessage(caw.toString().trim()));
		return result;
	}

	@Override
	protected String getCommandName() {
		return "frame";
	}

}
