/*
 * Reports the length of an open semihosting file to the target. The single parameter is a handle,
 * which is resolved through the server's file manager, and the file's length becomes the result.
 * An IOException during the lookup or the length query yields -1 instead.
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

/**
 * Handle getting the length of a file on the Debugger's file system.
 *
 */
public class SysFLenCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysFLenCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysFLenCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysflen execute");

		// The parameter block holds just the handle, so only one value is requested.
		long[] parameters = marshaller.getParameters(execContext, 1);
		long fileHandle = parameters[0];
		
		try {
			ISemihostingFile file = semihostingServer.getFileManager().getFile(fileHandle);
			// The value from length() is passed straight to the result, with no range check here.
			marshaller.setResult(execContext, file.length());
		} catch (IOException e) {
			log.debug("Error getting the file length: " + e.getMessage(), e);
			marshaller.setResult(execContext, -1);
		}
	}
}
