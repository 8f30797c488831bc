/*
 * Reads one character of console input for the target. It first sends a
 * SemihostingReadFromConsoleEvent and then joins the event manager, so the file manager's input
 * stream is read only after join returns. The value read becomes the result, and an IOException
 * returns 0.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingReadFromConsoleEvent;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

import java.io.IOException;

/**
 * Handle reading a character from the standard input. This is an
 * asynchronous operation because it performs user interaction.
 *
 */
public class SysReadCCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysReadCCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysReadCCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysreadc execute");
		
		try {
			// The event is sent and joined before the input stream is read; reading first would
			// take input before join has returned.
			connection.getEventSource().sendEvent(new SemihostingReadFromConsoleEvent(connection));
			connection.getEventManager().join();
			
			marshaller.setResult(execContext, semihostingServer.getFileManager().readFromInputStream());
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to read from console:" + e.getMessage(), e);
			}
			// Failure is reported as 0 here, not the -1 used by the file commands.
			marshaller.setResult(execContext, 0);
		}
	}

	@Override
	public boolean isAsynchronous() {
		// true marks this command as asynchronous, as SysReadCommand does, since both may wait on
		// console input.
		return true;
	}
}
