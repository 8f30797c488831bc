/*
 * Gives the target a host temporary-file name for an identifier the target passes, writing it into
 * a buffer in target memory. Names are cached per instance, so a repeated identifier gets the same
 * name. A new name is obtained by creating a temp file and deleting it at once, leaving only the
 * name. The result is 0 once the name is written, or -1 if the file cannot be created or the name
 * does not fit.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SysTmpNamCommand extends AbstractSemihostingCommand {
	private static final Log log = LogFactory.getLog(SysTmpNamCommand.class);
	/**
	 * Maps each identifier to its name for the life of this command instance; entries are never
	 * removed.
	 */
	private final Map<Long, String> filenames = new HashMap<Long, String>();
	
	public SysTmpNamCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting systmpname execute");
		long[] parameters = marshaller.getParameters(execContext, 3);
		long bufferAddr = parameters[0];
		Long id = Long.valueOf(parameters[1]);
		long bufferLen = parameters[2];
		
		String filename = filenames.get(id);
		if (filename == null) {
			try {
				File file = File.createTempFile("semhost", ".tmp");
				// If the immediate delete fails, the file is still removed when the JVM exits.
				if (!file.delete()) {
					file.deleteOnExit();
				}
				filename = file.getAbsolutePath();
				filenames.put(id, filename);
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug("Unable to create temp file:" + e.getMessage(),e);
				}
				marshaller.setResult(execContext, -1L);
				return;
			}
		} 
		// The name plus its terminator must fit in the target buffer
		if (filename.length()+1 > bufferLen) {
			// For example, a 30-character name needs a bufferLen of at least 31. The name stays
			// cached, so a later call with a larger buffer returns it.
			marshaller.setResult(execContext, -1L);
			return;
		} 
		
		IAddress address = createAddress(execContext, bufferAddr);
		connection.getDataMemoryAccess().writeString(execContext, address, filename);
		marshaller.setResult(execContext, 0L);
	}
}
