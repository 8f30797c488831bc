package com.belbelio.debug.core.interfaces.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Handler for notification of completion of a semihosted command call
 *
 */
public interface ICommandCompletionHandler
{
	/**
	 * The command finished, normally.
	 *
	 * @param execContext
	 * @throws DebugException
	 */
	public void completed(IExecutionContext execContext) throws DebugException;

	/**
	 * The command was cancelled. The execution context should be adjusted and the
	 * identity of this thread changed, etc.
	 *
	 * @param execContext
	 * @throws DebugException
	 */
	public void cancelled(IExecutionContext execContext) throws DebugException;

	/**
	 * An internal error occurred during processing
	 *
	 * @param execContext
	 * @return the address to resume execution at
	 */
	public IAddress terminated(IExecutionContext execContext) throws DebugException;
}
