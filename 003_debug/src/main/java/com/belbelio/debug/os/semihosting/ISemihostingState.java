package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

/**
 * High level information regarding the state of Semihosting.
 * 
 */

public interface ISemihostingState
{
	/** 
	 * Returns whether Semihosting is enabled by check the settings. Does not represent
	 * whether the Target supports Semihosting!
	 * 
	 * @return True if ARM Semihosting is enabled on the Connection, else false
	 */
	public boolean isEnabled();
	
	/**
	 * Returns whether a reset is required for the provided Configuration
	 * 
	 * @return True if a reset is required, else false
	 */
	public boolean resetRequired();
	
	/**
	 * Returns the Connection for which the manager was created
	 * 
	 * @return the Connection. Will not return null.
	 */
	public IConnection getConnection();
	
	
	/**
	 * Returns whether the Target stack and heap base and limits are configured.
	 * 
	 * @return True if the stack and heap information is available, false otherwise
	 */
	public boolean stackHeapConfigured();
	
	/**
	 * Returns the Semihosting Implementation String
	 * @return
	 * <p>If the Semihosting Implementation String was read or inferred during initialisation of the manager, 
	 * then that message will be returned.</p>
	 * 
	 * <p> If the Semihosting Implementation String could not be found, the message generator method will found
	 * be the default System.IFormattedMessage#SYSTEM_SEMIHOSTING_IMP.</p>
	 * @throws DebugException 
	 */
	public IFormattedMessage getSemihostingImplementationString() throws DebugException;
	
}
