/*
 * Binds one semihosting command to its context, marshaller and completion handler so the server's
 * worker thread can run it and report the outcome. Cancellation is checked before and after the
 * command runs, and the completion handler is told either completed or cancelled.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.semihosting.DeviceExecutionFinished;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

public class CommandHandler implements ICommandHandler {

	private final IExecutionContext context;
	private final ISemihostingCommand command;
	private final ICommandCompletionHandler completionHandler;
	private final ISemihostingMarshaller marshaller;
	private final SemihostingServer semihostingServer;

	public CommandHandler(IExecutionContext context, ISemihostingCommand command, ICommandCompletionHandler completionHandler,
			ISemihostingMarshaller marshaller, final SemihostingServer semihostingServer) {
		this.context = context;
		this.command = command;
		this.completionHandler = completionHandler;
		this.marshaller = marshaller;
		this.semihostingServer = semihostingServer;
	}
	
	@Override
	public void execute(ICancelChecker cancelChecker) throws DebugException, DeviceExecutionFinished {
		// A command still queued when cancellation was requested is not run at all.
		if (cancelChecker.isCanceled()) {
			completionHandler.cancelled(context);
			return;
		}
		
		// Passed on so commands that watch for cancellation can stop early.
		command.setCancelChecker(cancelChecker);
		try {
			command.execute(context, marshaller, semihostingServer);
		} catch (DebugException e) {
			// errors raised after the command was cancelled are ignored
			if (!cancelChecker.isCanceled()) {
				// A rethrown error skips the completion handler, and so do DeviceExecutionFinished
				// and runtime exceptions.
				throw e;
			}
		}

		if (cancelChecker.isCanceled()) {
			completionHandler.cancelled(context);
		} else {
			completionHandler.completed(context);
		}
	}
	
	public IExecutionContext getExecutionContext() {
		return context;
	}
}
