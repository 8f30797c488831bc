/*
 * Serves as the shim's run, stop and step control. Each call first runs the base class guard on
 * the given contexts, then forwards to the matching control of the child target connection.
 */
package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Provides the ability to run, stop and step by forwarding to the child target connection,
 * after checking that the execution contexts have not terminated
 */
public class LinuxAppExecSupport extends BaseLinuxAppSupport implements IRun,
	IStop,
	IStep
{
	/**
	 * The run, stop or step control is fetched from this connection on every call, not once, so
	 * whichever control the child returns at that moment is used.
	 */
	private ITargetConnection childTargetConnection;
	
	public LinuxAppExecSupport(LinuxApplicationTargetAccessShim shim, ITargetConnection childTargetConnection)
	{
		super(shim);
		this.childTargetConnection = childTargetConnection;
	}

	@Override
	public void step(List<IExecutionContext> execContexts, int numberOfInstructions) throws DebugException
	{
		// The whole list is checked before any stepping starts, so one terminated context makes
		// the call fail without stepping the others.
		checkExecContext(execContexts);
		childTargetConnection.getStepControl().step(execContexts, numberOfInstructions);
	}

	@Override
	public void stop(IExecutionContext execContext) throws DebugException
	{
		checkExecContext(execContext);
		childTargetConnection.getStopControl().stop(execContext);
	}

	@Override
	public void run(IExecutionContext execContext) throws DebugException
	{
		checkExecContext(execContext);
		childTargetConnection.getRunControl().run(execContext);
	}
}
