/*
 * Renames a host file for the target using four marshalled parameters, the address and length of
 * each name. Both names are read from target memory, File.renameTo is called, and 0 or -1 is
 * written back as the result. No host exception from the rename reaches the target. Any refusal by
 * renameTo becomes -1, whether the source is missing or the platform will not replace an existing
 * destination.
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

public class SysRenameCommand extends AbstractSemihostingCommand {
	private static final Log log = LogFactory.getLog(SysRenameCommand.class);
	
	public SysRenameCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting sysrename execute");
		// Parameters come in pairs: indexes 0 and 1 describe the old name, and 2 and 3 describe
		// the new one.
		long[] parameters = marshaller.getParameters(execContext, 4);
		long oldFileNameAddr = parameters[0];
		long oldFileNameLen = parameters[1];
		long newFileNameAddr = parameters[2];
		long newFileNameLen = parameters[3];
		
		String oldFilename = connection.getDataMemoryAccess().readString(execContext, createAddress(execContext, oldFileNameAddr), oldFileNameLen);
		String newFilename = connection.getDataMemoryAccess().readString(execContext, createAddress(execContext, newFileNameAddr), newFileNameLen);
		
		File oldFile = new File(oldFilename);
		File newFile = new File(newFilename);
		
		if (oldFile.renameTo(newFile)) {
			// The guard skips building the concatenated message when debug logging is off.
			if (log.isDebugEnabled()) {
				log.debug("Renamed file: " + oldFilename + " -> " + newFilename);
			}
			marshaller.setResult(execContext, 0L); 
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Unable to rename file: " + oldFilename + " -> " + newFilename);
			}
			marshaller.setResult(execContext, -1L); 
		}
	}

}
