/*
 * A semihosting command whose execution only logs a debug message. It reports itself as
 * asynchronous, unlike the default inherited from AbstractSemihostingCommand.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

public class ShutdownCommand extends AbstractSemihostingCommand {

	private static final Log log = LogFactory.getLog(ShutdownCommand.class);
	
	public ShutdownCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext, ISemihostingMarshaller marshaller, SemihostingServer monitor) throws DebugException {
		log.debug("Semihosting shuting down");
	}

	@Override
	public boolean isAsynchronous() {
		return true;
	}
}
