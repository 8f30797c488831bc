/*
 * Makes the same level change as the down command, current level minus the count with a default
 * count of 1, but prints nothing and adds no info message to the result.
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

public class DownSilentlyCommand extends AbstractStackCommand {

	public DownSilentlyCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(final IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException {
		checkContextIsStopped(context, execContext);
		ICommandResult result = getCommandResult();

		try {
			ISymbolContext symbolContext = state.getSymbolContext(execContext);
			// For example current level 2 with count 3 gives -1, which is rejected before any
			// stack walking.
			int level = state.getCurrentStackLevel() - getCount(symbolContext);
			if (level < 0) {
				throw new DSException(Messages.AT_BOTTOM_OF_STACK);
			} else {
				IStackFrame stackFrame = selectStackFrame(context, level, execContext);
				if (stackFrame == null) {
					throw new DSException(Messages.AT_TOP_OF_STACK);
				} else {
					// The stored level is updated only when selectStackFrame finds a frame at the
					// new level.
					state.setStackLevel(level);
				}
			}
		} catch (DebugException e) {
			// Errors caught here are added to the result rather than thrown, and the level stays
			// unchanged.
			result.addError(e);
			return result;
		}
		return result;
	}

	@Override
	protected String getCommandName() {
		return "down-silently";
	}

}
