/*
 * Routes reads and writes of a register that has no saved per-thread state. Both getValue and
 * setValue first resolve the execution context through getAppropriateExecContext and then call the
 * wrapped register with the result.
 */
package com.belbelio.debug.os.stopmode.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

@SuppressWarnings("restriction")
public class StopModeNonCoreRegister extends AbstractStopModeRegister
{

	public StopModeNonCoreRegister(IRegister underlyingRegister, StopModeOSAbstraction osAbstraction)
	{
		super(underlyingRegister, osAbstraction);
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Reassigning the parameter means the wrapped register never sees a stop-mode thread's own
		// context, only the resolved one.
		execContext = getAppropriateExecContext( execContext );
		return getUnderlyingRegister().getValue( execContext );

	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		execContext = getAppropriateExecContext( execContext );
		getUnderlyingRegister().setValue( execContext, value );
	}

	/**
	 * There are three outcomes: a stop-mode context with an underlying context maps to that
	 * context; a stop-mode context without one maps to the context that created the thread; any
	 * other context, including one whose stop-mode flag is false, is returned unchanged.
	 */
	private IExecutionContext getAppropriateExecContext(IExecutionContext execContext) throws DebugException
	{
		IProperties props = execContext.getContextProperties();
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT))
		{
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
			{
				return props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			}
			else
			{ // stop-mode thread not currently running - use the context that created it
				return props.getProperty(StopModeThread.CREATING_EXEC_CONTEXT);
			}
		}
		else
		{
			return execContext;
		}
	}
}
