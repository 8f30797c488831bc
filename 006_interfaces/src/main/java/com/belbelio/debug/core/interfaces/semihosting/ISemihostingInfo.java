package com.belbelio.debug.core.interfaces.semihosting;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Interface containing semihosting information
 */
public interface ISemihostingInfo
{
	/**
	 * @return whether semihosting is active.
	 */
	public boolean isSemihostingActive();

	/**
	 * @return the pretty string describing the semihosting implementation
	 * @throws DebugException
	 **/
	public IFormattedMessage getSemihostingImplementationString() throws DebugException;

	/**
	 * @return a semihosting server info object with details about a potential running semihosting server
	 */
	public ISemihostingServerInfo getSemihostingServerInfo();

	/**
	 * Get next semihosting client connection that will be accepted for input/output/errors
	 *
	 * @return client information
	 */
	public List<ISemihostingClientInfo> getSemihostingClientInfos();

	/**
	 * Get info about the semihosting heap
	 *
	 * @return information about semihosting heap
	 */
	public ISemihostingHeapInfo getSemihostingHeapInfo();
}
