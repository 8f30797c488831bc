/*
 * Runs a host command line that the target supplies as an address and length in its memory, and
 * hands the value returned by the run back as the result. Output from the process is drained by
 * two StreamReaderThread subclasses, which log each stdout and stderr line at debug level. A zero
 * length yields -1, and so does an IOException from running the process.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;
import com.belbelio.io.ExternalExecutable;
import com.belbelio.io.StreamReaderThread;
import com.belbelio.util.Platform;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SysSystemCommand extends AbstractSemihostingCommand {
	/**
	 * This counter is shared by all instances so each run gets distinct reader-thread names, e.g.
	 * the first call uses suffix 1 and the next uses 2.
	 */
	private static final AtomicInteger threadId = new AtomicInteger(1);
	private static final Log log = LogFactory.getLog(SysSystemCommand.class);
	
	public SysSystemCommand(IConnection connection) {
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException {
		log.debug("Semihosting syssystem execute");
		long[] parameters = marshaller.getParameters(execContext, 2);
		long strPointer = parameters[0];
		long length = parameters[1];
		// An empty command is rejected before any target memory is read.
		if (length == 0) {
			marshaller.setResult(execContext, -1L);
			return;
		} 
		String cmd = connection.getDataMemoryAccess().readString(execContext, createAddress(execContext, strPointer), length);
		if (log.isDebugEnabled()) {
			log.debug("Executing system command:" + cmd);
		}
		
		// Arguments are split at every single space with no quote handling, so "echo a b" becomes
		// three arguments, and two adjacent spaces yield an empty argument.
		String[] args = cmd.split(" ");
		int tid = threadId.getAndIncrement();
		
		StreamReaderThread stdout = new StreamReaderThread("" + getClass().getSimpleName() + " stdout " + tid) {
			@Override
			public synchronized void processLine(String line) {
				if (log.isDebugEnabled()) {
					log.debug(line);
				}
			}
		};
		StreamReaderThread stderr = new StreamReaderThread("" + getClass().getSimpleName() + " stderr" + tid) {
			@Override
			public synchronized void processLine(String line) {
				if (log.isDebugEnabled()) {
					log.debug(line);
				}				
			}
		};

		try {
			// Whatever run returns is forwarded unchanged as the target's result.
			long result = ExternalExecutable.run(args, stdout, stderr);
			marshaller.setResult(execContext, result); 
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to execute command :" + cmd + Platform.LS + e.getMessage(),e);
			}
			marshaller.setResult(execContext, -1L);
		}	
	}
}
