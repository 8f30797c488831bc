package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;

/**
 * Controls target (OS) execution context
 */
public interface IStopModeExecutionContextControl extends IOSSubControl, IExecutionContextControl
{
	/**
	 * Returns target execution context based on debugger context. If ctx is a
	 * context of OS thread, then target execution context is context of thread
	 * that is running on a CPU. If ctx is a context of running thread, then
	 * ctx is returned.
	 * 
	 * @param ctx debugger execution context
	 * @return the target execution context
	 * @throws DebugException
	 */
	public IExecutionContext getTargetExecutionContext(IExecutionContext ctx) throws DebugException;

	/**
	 * Reports whether this control can currently be used; the conditions are up to each
	 * implementation.
	 */
	public boolean isReady();
}
