/*
 * Declares a semihosting filter that also acts as an execution status filter. It is set up with
 * init and released with shutdown. It reports server, client and heap information, and can cancel
 * outstanding commands or suppress command processing.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;

import java.util.List;

public interface ISemihostingFilter extends IExecutionStatusFilter
{
	public void init() throws DebugException;
	public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException;
	/**
	 * Returns one info entry per semihosting client, and may throw DebugException.
	 */
	public List<ISemihostingClientInfo> getSemihostingClientInfos()
	    throws DebugException;
	public ISemihostingHeapInfo getSemihostingHeapInfo();
	public void shutdown();
	public void cancelOutstandingCommands();
    public void suppressSemihostingCommandProcessing(boolean suppress);
}
