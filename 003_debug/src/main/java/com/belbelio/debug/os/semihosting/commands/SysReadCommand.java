/*
 * Reads up to a requested number of bytes from an open semihosting file into target memory. After
 * the length check, the handle is resolved and, for a TTY, a console read event is sent and
 * joined. One read then fills a host-side buffer, and the bytes obtained are written to the
 * target. The result is the number of bytes left unread.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingReadFromConsoleEvent;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

import java.io.IOException;

/**
 * Handle reading a sequence of characters from a given file on the Debugger's file system.
 *
 */
public class SysReadCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysReadCommand.class);
	
	/**
	 * Set through setCancelChecker and consulted only in the IOException path of execute.
	 */
	private ICancelChecker cancelChecker;

	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysReadCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void setCancelChecker(ICancelChecker cancelChecker) {
		this.cancelChecker = cancelChecker;
	}
	
	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysread execute");
		
		long[] parameters = marshaller.getParameters(execContext, 3);
		long fileHandle = parameters[0];
		
		long bufferAddress = parameters[1];
		long length = parameters[2];
		
		// The host buffer is a Java byte array sized by this length, so negative lengths and
		// lengths beyond int range are rejected.
		if (length < 0 || length > Integer.MAX_VALUE) {
			// A read with a length outside this range cannot be performed
			if (log.isDebugEnabled()) {
				log.debug("Invalid SYS_READ length: " + length);
			}
			marshaller.setResult(execContext, -1);
			return;
		}
		
		byte[] buffer = new byte[(int) length];
		int offset = 0;
		int bytesRead = 0;
		long remaining = length;
		
		try {
			ISemihostingFile file = semihostingServer.getFileManager().getFile(fileHandle);
			if (semihostingServer.getFileManager().isTTY(file)) {
				connection.getEventSource().sendEvent(new SemihostingReadFromConsoleEvent(connection));
				connection.getEventManager().join();
			}	
			
			bytesRead = file.read(buffer, offset);
			
			// A return of -1 leaves remaining equal to length and skips the write, so every
			// requested byte is reported unread.
			if (bytesRead != -1) {
				remaining -= bytesRead;
			}
			
			if (bytesRead > 0) {
				// On a short read only the bytes read are copied out, so the zero-filled tail of
				// buffer does not overwrite target memory. For example, length 10 with bytesRead 4
				// writes 4 bytes and returns 6.
				if (remaining > 0) {
					byte[] read = new byte[bytesRead];
					System.arraycopy(buffer, 0, read, 0, bytesRead);
					connection.getDataMemoryAccess().writeMemory(execContext,
							createAddress(execContext, bufferAddress), read);
				} else {
					connection.getDataMemoryAccess().writeMemory(execContext,
							createAddress(execContext, bufferAddress), buffer);
				}
			}
			
			marshaller.setResult(execContext, remaining);
		} catch (IOException e) {
			// A cancelled read returns without setting any result.
			if (cancelChecker.isCanceled()) {
				// the user  has cancelled the read operation
				return;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Unable to read from file handle : " + fileHandle + " : "  +  e.getMessage(), e);
			}	
			// On error the full requested length is reported as unread.
			marshaller.setResult(execContext, length);
		}
	}

	@Override
	public boolean isAsynchronous() {
		return true;
	}
}
