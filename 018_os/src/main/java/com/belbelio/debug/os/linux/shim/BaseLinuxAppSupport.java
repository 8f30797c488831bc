/*
 * Holds the owning shim for its subclasses and gives them guards to call before forwarding an
 * operation; each guard throws DebugException with the application-exited message when the shim's
 * connection reports a context terminated.
 */
package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linux.Messages;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for classes which execute methods on the underlying {@link ITargetConnection}
 */
public class BaseLinuxAppSupport
{
	protected final LinuxApplicationTargetAccessShim shim;
	
	public BaseLinuxAppSupport(LinuxApplicationTargetAccessShim shim)
	{
		this.shim = shim;
	}
	
	protected final void checkExecContext(IExecutionContext execContext) throws DebugException 
	{
		// Reads shim.connection on every call, and the shim assigns that field only in connect and
		// clears it in disconnect, so the guards assume the shim is connected.
		if (shim.connection.isTerminated(execContext))
		{
			throw new DebugException(Messages.APPLICATION_EXITED);
		}
	}
	
	/**
	 * Checks the contexts in list order and throws at the first terminated one; an empty list
	 * passes.
	 */
	protected final void checkExecContext(List<IExecutionContext> execContexts) throws DebugException 
	{
		for (IExecutionContext execContext : execContexts)
		{
			if (shim.connection.isTerminated(execContext))
			{
				throw new DebugException(Messages.APPLICATION_EXITED);
			}
		}
	}
}
