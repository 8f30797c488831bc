package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Provides the ability to reset through the child target connection
 */
public class LinuxAppResetSupport extends BaseLinuxAppSupport implements IReset
{
	private final ITargetConnection childTargetConnection;
	
	public LinuxAppResetSupport(LinuxApplicationTargetAccessShim shim, ITargetConnection childTargetConnection)
	{
		super(shim);
		this.childTargetConnection = childTargetConnection;
	}

	/**
	 * Reset skips the termination check because it has to keep working after the application has
	 * gone.
	 */
	@Override
	public void reset(IExecutionContext execContext, ICapabilityKey<Boolean> capabilityValue) throws DebugException
	{
		// Once the application has exited its context is no longer valid
		if (shim.applicationExited())
		{
			// After an exit or a disconnect event, the child connection receives a null context
			// instead of the one that is no longer valid.
			execContext = null;
		}
		
		childTargetConnection.getResetControl().reset(execContext, capabilityValue);
	}

}
