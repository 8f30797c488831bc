package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.os.semihosting.commands.ISemihostingCommand;

/**
 * Describes one target stop as seen by ISemihostingSupport#getOperationInfo. Check
 * isSemihostingOperation first: for an ordinary stop getCommand yields SemihostingUnknownCommand.
 * The marshaller, op number and completion handler all refer to this same stop.
 */
public interface ISemihostingReturnInfo 
{
	
	/**
	 * @return true if a semihosting return breakpoint hit
	 */
	public boolean isSemihostingOperation() throws DebugException;
		
	/**
	 * Retrieves the address stored in the return register for the current Semihosting operation
	 * 
	 * @return - The return address.
	 * @throws DebugException
	 */
	public IAddress getReturnAddress() throws DebugException;
	
	/**
	 * Return the Semihosting command completion handler for the provided return address information
	 * 
	 * @return - the command completion handler.
	 * @throws DebugException
	 */

	public ICommandCompletionHandler getCompletionHandler() throws DebugException;
	
	/**
	 * Returns the Semihosting marshaller responsible for decoding parameters and encoding results for
	 * the return address information.
	 * 
	 * @return - The marshaller
	 */
	public ISemihostingMarshaller getMarshaller();
	
	/**
	 * Returns the OP number retrieved from the return register configured by ISemihostingSupport#getOperationInfo during the 
	 * generation of this ISemihostingReturnInfo object 
	 * 
	 * @return - The operation number
	 */
	
	public long getOpNumber();
	
	/**
	 * Returns the type of Semihosting command to be processed.
	 * <br>
	 * The command will be identified if it has a corresponding profile implemented in com.belbelio.debug.os.semihosting commands package
	 * If the method is called but isSemihostingOperation() would return false, then this will return 
	 * 
	 * {@link com.belbelio.debug.os.semihosting.commands.SemihostingUnknownCommand.SemihostingUnknownCommand()}
	 * 
	 * @return - the command profile found or SemihostingUnknownCommand
	 */
	public ISemihostingCommand getCommand();

}
