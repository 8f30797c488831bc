/*
 * Brings the target up for SYStem.Up: it connects only if the connection is not already connected,
 * then initialises the interpreter with the same connection properties. Any DebugException becomes
 * a CMMException with FAILED_CONNECT, and the finally block then tries to disconnect; a failure
 * there is added as a warning so the original error is still thrown.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

/**
 * Implementation of the "SYStem.Up" command.
 */
public class SystemUpCommand extends AbstractCMMCommand {

	@Override
	protected void doInitialize() {	}
		
	@Override
	public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException{
		
		// Set only on failure, telling the finally block to undo the connection.
		DebugException ex = null;
		IConnection device = context;
		try {
			if(!device.isConnected()) {
				device.connect(getConnectionProperties());
			}
			
			state.getInterpreter().initialise(context, getConnectionProperties());
		} catch (DebugException e) {
			ex = e;
			throw new CMMException(Messages.FAILED_CONNECT, e);
		} finally {
			if (ex != null) {
				try {
					device.disconnect();
				} catch (DebugException e) {
					getCommandResult().addWarning(new CMMException(Messages.FAILED_DISCONNECT, e));
				}
			}
		}
		
		return getCommandResult();
	}
}
