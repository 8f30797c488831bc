/*
 * A unit of work on the semihosting server's queue. After a run the server resumes the returned
 * context, and a null context means nothing is resumed.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.semihosting.DeviceExecutionFinished;

public interface ICommandHandler {
	void execute(ICancelChecker cancelChecker) throws DebugException, DeviceExecutionFinished;
	IExecutionContext getExecutionContext(); 
}
