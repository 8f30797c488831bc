package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This is a means of decoding data coming into the system from the Target.
 * The OS Awareness may make use of this mechanism to obtain the command parameters and
 * write result data back to the Target.
 */


public interface ISemihostingMarshaller
{
	/**
	 * Sets the result of a semihosting command execution
	 * 
	 * @param executionContext - The Execution for which the result must be set
	 * @param result - The result to write to the Target memory
	 * @throws DebugException
	 */
	public void setResult(IExecutionContext executionContext, long result) throws DebugException;
	
	/**
	 * Writes the result data from a semihosting command execution to a provided Address
	 * 
	 * @param executionContext - The Execution for which the result must be set
	 * @param address - The Address to which the result should be written
	 * @param results - array of long values to write
	 * @throws DebugException
	 */
	public void writeResult(IExecutionContext executionContext, IAddress address, long[] results) throws DebugException;
	
	/**
	 * Writes the string result data from a semihosting command execution to a provided Address
	 * 
	 * @param executionContext - The Execution for which the result must be set
	 * @param address - The Address to which the result should be written
	 * @param string - String value to write
	 * @throws DebugException
	 */

	public void writeResult(IExecutionContext executionContext, IAddress address, String string) throws DebugException;
	
	/**
	 * Returns an array of parameter values associated with the current semihosting command
	 * 
	 * @param executionContext - The current Execution
	 * @param numParameters - The number of parameters expected
	 * @return - the command parameter values
	 * @throws DebugException
	 */

	public long[] getParameters(IExecutionContext executionContext, int numParameters) throws DebugException;
	
	
	/**
	 * Attempts to read the next character parameter from the command parameters 	
	 * 
	 * @param executionContext - The current Execution
	 * @return - the parameter value
	 * @throws DebugException
	 */

	public char getCharParameter(IExecutionContext executionContext) throws DebugException;
	
	
	/**
	 * Reads the next parameter as a long value
	 * 
	 * @param executionContext - The current Execution
	 * @return - the parameter value
	 * @throws DebugException
	 */
	public long getParameter(IExecutionContext executionContext) throws DebugException;
	
	
	/**
	 * Attempts to read the next String parameter from the command parameters 	
	 * 
	 * @param executionContext - The current Execution
	 * @return - the parameter value
	 * @throws DebugException
	 */
	public String getStringParameter(IExecutionContext executionContext) throws DebugException;	
}
