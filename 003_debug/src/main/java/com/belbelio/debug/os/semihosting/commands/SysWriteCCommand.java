/*
 * Sends one character from the target to the server's output stream, the single-character
 * counterpart of the string write command. It calls the file manager with a one-character string
 * and writes no result back.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

public class SysWriteCCommand extends AbstractSemihostingCommand {
	private static final Log log = LogFactory.getLog(SysWriteCCommand.class);
	
	public SysWriteCCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller, SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting syswritec execute");
		// The marshaller decides how the parameter is read; String.valueOf wraps it so the same
		// writeToOutputStream path serves both write commands.
		char c = marshaller.getCharParameter(execContext);
		semihostingServer.getFileManager().writeToOutputStream(String.valueOf(c));
	}

}
