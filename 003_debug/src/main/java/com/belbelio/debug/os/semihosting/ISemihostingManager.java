/*
 * Joins the semihosting control and state contracts with lifecycle calls: initialise for an
 * execution context, cleanup, and switching auto-detection on or off.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public interface ISemihostingManager extends ISemihostingControl, ISemihostingState 
{
	public void initialise(IExecutionContext t) throws DebugException;
	public void cleanup() throws DebugException;
	public void enableAutoDetection() throws DebugException;
	public void disableAutoDetection() throws DebugException; 
}
