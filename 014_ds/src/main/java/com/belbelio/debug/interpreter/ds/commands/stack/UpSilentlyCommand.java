/*
 * Moves the selected stack level the same way as the up command but writes no frame text, so a
 * successful result carries no info message.
 */
package com.belbelio.debug.interpreter.ds.commands.stack;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class UpSilentlyCommand extends AbstractStackCommand {

	public UpSilentlyCommand(ParsedCommand parsedCommand, ICommandHandle commandHandle) {
		super(parsedCommand, commandHandle);
	}

	/**
	 * The new level is the current level plus the count; it must be non-negative and have a frame,
	 * otherwise the matching bottom- or top-of-stack message is raised and the stored level is
	 * unchanged.
	 */
	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext context, DSInternalState interpreterState) throws DSException, DebugException {
		checkContextIsStopped(connection, context);
		ICommandResult result = getCommandResult();
		
		try {
			int currentStackLevel = interpreterState.getCurrentStackLevel();
			int level = currentStackLevel + getCount(interpreterState.getSymbolContext(context));
			if (!(level >= 0)) {
				throw new DSException(Messages.AT_BOTTOM_OF_STACK);
			}
			
			// The frame is fetched only to confirm that the level exists; it is never printed.
			IStackFrame newSelectedFrame = selectStackFrame(connection, level, context);
			if (newSelectedFrame == null) {
				throw new DSException(Messages.AT_TOP_OF_STACK);
			}
			
			// change stack level
			interpreterState.setStackLevel(level);
			
		} catch (DebugException de) {
			// A caught DebugException is added to the result as an error and the level is left as
			// it was.
			result.addError(de);
			return result;
		}
		return result;
	}

	@Override
	protected String getCommandName() {
		return "up-silently"; //$NON-NLS-1$
	}

}
