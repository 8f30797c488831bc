/*
 * Moves the position of a file the target opened earlier. The file is identified by a handle that
 * the server's file manager maps to an ISemihostingFile. The target supplies the handle and a
 * position, which is passed through unchanged. The result is 0 on success and -1 when an
 * IOException is raised. Other exceptions are not caught here and propagate to the caller.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

import java.io.IOException;

public class SysSeekCommand extends AbstractSemihostingCommand {
	private static final Log log = LogFactory.getLog(SysSeekCommand.class);
	
	public SysSeekCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting sysseek execute");
		long[] parameters = marshaller.getParameters(execContext, 2);
		long filePointer = parameters[0];
		long position = parameters[1];
		try {
			// Lookup and seek share one try block, so an IOException raised by either gives the
			// target the same -1.
			ISemihostingFile file = semihostingServer.getFileManager().getFile(filePointer);
			file.seek(position);
			marshaller.setResult(execContext, 0L);
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to seek with file handle: " + filePointer + " : " + e.getMessage(), e);
			}
			marshaller.setResult(execContext, -1L);
		} 
	}

}
