/*
 * Handles SYStem.Down by first flagging the interpreter to quit and then disconnecting; a failed
 * disconnect is rethrown as a CMMException with FAILED_DISCONNECT.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

/**
 * Implementation of the "SYStem.Down" command.
 */
public class SystemDownCommand extends AbstractCMMCommand {
	
	@Override
    protected void doInitialize() {
		//nothing to do.
	}

	
	@Override
	public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException{		
			
	    //First stop the command interpreter
	    if (state != null) {
	        // Set before disconnecting, so the quit flag holds even when disconnect throws; a null
	        // state skips this step.
	        state.getInterpreter().getSharedState().setToQuit();
	    }
	    //Then close the connection.
		try {
			context.disconnect();
		} catch (DebugException de) {
			throw new CMMException(Messages.FAILED_DISCONNECT, de);
		}
		
		return getCommandResult();
	}	
}
