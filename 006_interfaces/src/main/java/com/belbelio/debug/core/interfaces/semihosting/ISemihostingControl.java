package com.belbelio.debug.core.interfaces.semihosting;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * This interface exposes functionality controls for the entire system
 * for semihosting.
 */
public interface ISemihostingControl
{
	/**
	 * This allows an attempt to setup (semi-)hosting in the debugger.
	 *
	 * @param execContext the execution context
	 * @throws DebugException
	 */
	public void setupSemihosting(IExecutionContext execContext) throws DebugException;

	/**
	 * This removes all references to (semi-)hosting in the debugger
	 *
	 * @param execContext the execution context
	 * @throws DebugException
	 */
	public void removeSemihosting(IExecutionContext execContext) throws DebugException;

	/**
	 * @return a semihosting server info object with details about a potential running semihosting server
	 */
	public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException;

	/**
	 * Get next semihosting client connection that will be accepted for input/output/errors
	 *
	 * @return client information
	 */
	public List<ISemihostingClientInfo> getSemihostingClientInfos() throws DebugException;

	/**
	 * Retrieve information about semihosting heap
	 *
	 * @return current semihosting heap information
	 */
	public ISemihostingHeapInfo getSemihostingHeapInfo();

	/**
	 * Gets the currently defined set of breakpoints used as semihosting hooks.
	 *
	 * @return the local semihosting breakpoints
	 * @throws DebugException
	 */
	public List<IBreakpoint> getSemihostingBreakpoints() throws DebugException;

	/**
	 * Any outstanding semihosting commands are cancelled.
	 *
	 */
	public void cancelOutstandingCommands();

	/**
	 * When enabled, any pending semihosting commands are completed without
	 * any further commands being processed.
	 *
	 * @param suppress
	 */
	public void suppressSemihostingCommandProcessing(boolean suppress);

}
