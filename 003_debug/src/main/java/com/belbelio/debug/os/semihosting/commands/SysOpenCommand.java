/*
 * Opens a host file for the target program. The three parameters are the address of the name in
 * target memory, a numeric mode and the name length. The mode is validated through FileMode and
 * the length is range-checked before the name is read from target memory and opened by the file
 * manager. The new handle is returned to the target, while a rejected input or an IOException
 * returns -1.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.FileMode;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

import java.io.IOException;

/**
 * Handle opening a file on the Debugger's file system.
 *
 */
public class SysOpenCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysOpenCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysOpenCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysopen execute");
		
		long[] parameters = marshaller.getParameters(execContext, 3);
		
		long filenameAddress = parameters[0];
		long mode = parameters[1];
		long filenameLength = parameters[2];
		
		// getMode yields null for a mode number it does not recognise, and that case is rejected
		// below before any target memory is read.
		FileMode m = FileMode.getMode(mode);
		
		if (m == null) {
			if (log.isDebugEnabled()) {
				log.debug("Invalid SYS_OPEN mode: " + mode);
			}
			marshaller.setResult(execContext, -1);
			return;
		}
		
		// A length of 0, or one above Integer.MAX_VALUE, returns -1 at once, so readString is
		// never called with such a length.
		if (filenameLength < 1  || filenameLength > Integer.MAX_VALUE) {
			// A filename with a length outside this range cannot be opened
			marshaller.setResult(execContext, -1);
			return;
		}

		IAddress address = createAddress(execContext, filenameAddress);
		
		// The name is read from the given target address, with the length the target supplied
		// passed to readString.
		String filename = connection.getDataMemoryAccess().readString(
				execContext, address, filenameLength);

		try {
			ISemihostingFile file = 
				semihostingServer.getFileManager().openFile(execContext, filename, m);
			if (log.isDebugEnabled()) {
				log.debug("Opened file with file handle: " + file.getFileHandle());
			}
			// This handle is the value the target later passes to the close, length, TTY and read
			// commands, each of which resolves it with getFile.
			marshaller.setResult(execContext, file.getFileHandle());
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to open file :" + filename + " : " + e.getMessage(), e);
			}	
			marshaller.setResult(execContext, -1);
		}
	}
}
