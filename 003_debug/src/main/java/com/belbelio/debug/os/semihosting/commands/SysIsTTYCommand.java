/*
 * Answers whether a target file handle refers to a console. The handle is resolved through the
 * server's file manager, which makes the TTY decision. The answer goes back as 1 for a console, 0
 * otherwise, or -1 if an IOException occurs.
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
 * Handle checking if a file handle is a TTY (i.e. equivalent to a console)
 *
 */
public class SysIsTTYCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysIsTTYCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysIsTTYCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysistty execute");

		long[] parameters = marshaller.getParameters(execContext, 1);
		long fileHandle = parameters[0];

		try {
			ISemihostingFile file = semihostingServer.getFileManager().getFile(fileHandle);
			// The TTY decision is asked of the file manager, not the file object; SysReadCommand
			// uses the same check before starting a console read.
			if (semihostingServer.getFileManager().isTTY(file)) {
				// The guard avoids building the message string when debug logging is off.
				if (log.isDebugEnabled()) {
					log.debug("File handle " + fileHandle + " is a tty");
				}	
				marshaller.setResult(execContext, 1);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("File handle " + fileHandle + " is not a tty");
				}
				marshaller.setResult(execContext, 0);
			}
		} catch (IOException e) {
			// No message is logged on this path; -1 keeps an error distinct from the "not a tty"
			// answer 0.
			marshaller.setResult(execContext, -1);
		}
	}
}
