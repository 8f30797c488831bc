/*
 * Writes a block of target memory to a host file the target opened earlier. The marshaller
 * supplies the handle, data address and byte count. The bytes are read over the connection first,
 * then passed to the ISemihostingFile that the file manager returns. The result counts bytes left
 * unwritten: 0 on success, the full count on an IOException.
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

public class SysWriteCommand extends AbstractSemihostingCommand {
	private static final Log log = LogFactory.getLog(SysWriteCommand.class);
	
	public SysWriteCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting syswrite execute");
		long[] parameters = marshaller.getParameters(execContext, 3);
		long fileHandle = parameters[0];
		long dataPointer = parameters[1];
		long numBytes = parameters[2];
		// The cast keeps only the low 32 bits of numBytes, so counts are expected to fit an int.
		// Memory is read before the handle is looked up, so a failing read throws DebugException
		// even when the handle is bad.
		byte[] data = connection.getDataMemoryAccess().readMemory(execContext, createAddress(execContext, dataPointer), (int) numBytes);
		try {
			ISemihostingFile file = semihostingServer.getFileManager().getFile(fileHandle);
			file.write(data);
			marshaller.setResult(execContext, 0L);
		} catch (IOException e) {
			// Report all bytes as not written
			marshaller.setResult(execContext, numBytes);
		}
		
	}

}
