package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Set;

/**
 * Target-specific semihosting hook. A null from either method means semihosting is unsupported or
 * there is no current command, not an error.
 */
public interface ISemihostingSupport 
{

	/**
	 * 
	 * This method is used to obtain the ISemihostingControl instance
	 * if any to control the semihosting behaviour
	 * @param executionContext 
	 * 
	 * @return 
	 * -the ISemihostingControl instance if any
	 * -otherwise null if Semihosting is not supported on this execution context
	 * 
	 */
	ISemihostingControl createSemihostingControl(IExecutionContext executionContext);

	/**
	 * This method is used to obtain details of the currently executing Semihosting command
	 * @param executionContext 
	 * @param executionStatus
	 * 
	 * @return 
	 * -ISemihostingReturnInfo for the current command if implemented
	 * -otherwise null
	 * @throws DebugException 
	 */
	ISemihostingReturnInfo getOperationInfo(IExecutionContext executionContext, IExecutionStatus executionStatus, Set<IAddress> address) throws DebugException;
	
}
