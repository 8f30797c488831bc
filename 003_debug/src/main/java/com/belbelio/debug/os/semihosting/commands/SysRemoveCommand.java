/*
 * Deletes a host file whose name the target passes in its own memory, then reports 0 to the target
 * on success or -1 otherwise. The marshaller supplies the name's address and length. The
 * connection's memory access reads the string, and java.io.File performs the deletion on the host.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

import java.io.File;

public class SysRemoveCommand extends AbstractSemihostingCommand {
	private static final Log log = LogFactory.getLog(SysRemoveCommand.class);
	
	public SysRemoveCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting sysremove execute");
		long[] parameters = marshaller.getParameters(execContext, 2);
		long fileNameAddr = parameters[0];
		long fileNameLen = parameters[1];
		
		// The name is read with the given length, so the target need not terminate it; a relative
		// name resolves against the host process's working directory.
		String filename = connection.getDataMemoryAccess().readString(execContext, createAddress(execContext, fileNameAddr), fileNameLen);
		
		File file = new File(filename);
		// A file that does not exist goes straight to the -1 branch without attempting delete.
		if (file.exists() && file.delete()) {
			log.debug("File deleted: " + filename);
			marshaller.setResult(execContext, 0L); 
		} else {
			log.debug("Unable to deleted file: " + filename);
			marshaller.setResult(execContext, -1L); 
		}
	}

}
