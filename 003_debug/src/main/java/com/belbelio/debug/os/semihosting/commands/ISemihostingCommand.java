/*
 * One semihosting operation run against a stopped context. CommandHandler sets the cancel checker
 * first, then calls execute with the marshaller for arguments and results and the server for
 * shared state such as files.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.semihosting.DeviceExecutionFinished;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

public interface ISemihostingCommand {
	void setCancelChecker(ICancelChecker checker);
	void execute(IExecutionContext executionContext, ISemihostingMarshaller marshaller, SemihostingServer monitor) throws DebugException, DeviceExecutionFinished;
	boolean isAsynchronous();
}
