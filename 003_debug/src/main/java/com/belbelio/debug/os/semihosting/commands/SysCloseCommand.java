/*
 * Closes a file handle that the target passes in, using the semihosting server's file manager. The
 * result written back is 0 on success and -1 when an IOException is raised.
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
 * Handle closing the file handle given in the SYS_CLOSE parameter block
 *
 */
public class SysCloseCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysCloseCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysCloseCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysclose execute");

		// The parameter block holds only the file handle, so just one value is requested.
		long[] parameters = marshaller.getParameters(execContext, 1);
		long fileHandle = parameters[0];

		try {
			// The handle is first resolved to its file object, because closeFile takes the object
			// rather than the raw number.
			ISemihostingFile file = semihostingServer.getFileManager().getFile(fileHandle);
			semihostingServer.getFileManager().closeFile(file);
			log.debug("Close file handle " + fileHandle + " successfully");
			marshaller.setResult(execContext, 0);
		} catch (IOException e) {
			log.debug("IO error while closing file handle: " + fileHandle, e);
			// -1 tells the target the close failed; the exception is only logged at debug level.
			marshaller.setResult(execContext, -1);
		}
	}
}
