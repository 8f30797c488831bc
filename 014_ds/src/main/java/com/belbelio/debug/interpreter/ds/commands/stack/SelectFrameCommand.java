/*
 * Sets the current stack level to an absolute level, as the frame command does, but prints
 * nothing; with no argument it keeps the current level after checking that enough frames exist to
 * reach it.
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

public class SelectFrameCommand extends AbstractStackCommand {

	public SelectFrameCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(final IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException {
		checkContextIsStopped(context, execContext);
		ICommandResult result = getCommandResult();
		int count = getCount(state.getSymbolContext(execContext), state.getCurrentStackLevel());
		// A negative count is rejected before the try block, so this exception propagates out of
		// execute.
		if (count < 0) {
			throw new DSException(Messages.INVALID_ARGUMENT.format(count, getCommandName(), getCommandName()));
		}
		IStackWalker stackWalker = context.getStackContext().getStackWalker();
		IStackFrame stackFrame = null;
		try {
			// Unlike the frame command, the top frame is fetched inside the try block, so a
			// DebugException from getTopStackFrame is added to the result.
			stackFrame = stackWalker.getTopStackFrame(execContext);
			for (int l = 1; l <= count; ++l) {
				stackFrame = stackWalker.nextStackFrame(stackFrame);
				if (stackFrame == null) {
					throw new DSException(Messages.NO_STACK_FRAME.format(count));
				}
			}
			// Reached only when every one of the count steps produced a frame; for count 0 no step
			// is taken, so level 0 is stored without checking the top frame.
			state.setStackLevel(count);
		} catch (DebugException e) {
			result.addError(e);
			return result;
		}
		return result;
	}

	@Override
	protected String getCommandName() {
		return "select-frame";
	}

}
