/*
 * Implements Quit by flagging the interpreter's shared state to quit, then returning this
 * command's result with no messages added.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

/**
 * Implementation of the "Quit" command.
 */
public class QuitCommand extends AbstractCMMCommand {

	@Override
    protected void doInitialize() {
		//nothing to do.
	}
	

	@Override
	public ICommandResult executeImpl(IConnection context, final CMMInternalState state) throws CMMException{
		// The flag goes on the state shared through the interpreter, not on this command.
		state.getInterpreter().getSharedState().setToQuit();		
		return getCommandResult();
	}
}
