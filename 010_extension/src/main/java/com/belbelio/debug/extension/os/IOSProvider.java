package com.belbelio.debug.extension.os;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModel;
import com.belbelio.debug.extension.os.context.IOSContextProvider;

/**
 * Provided by any successfully instantiated OS instance defined
 * within an OS descriptor when an OS initialises
 */
public interface IOSProvider {


	/**
	 * Returns true if the symbols for this implementation of an OS run by the
	 * target have been fully loaded
	 *
	 * @param debugSession the debug session on which the OS is defined
	 *
	 * @return Whether or not the symbols for the current OS are loaded into
	 * 			the debugger
	 *
	 * @throws DebugSessionException
	 */
	boolean areOSSymbolsLoaded(IDebugSession debugSession) throws DebugSessionException;

	/**
	 * Returns true if the OS is detected as running on the target AND the OS
	 * registration function corresponding to the current OS implementation has
	 * been successfully executed
	 *
	 * @param debugSession the debug session on which the OS is defined
	 *
	 * @return Whether or not this OS instance is currently defined in the
	 *         debug process
	 *
	 * @throws DebugSessionException
	 */
	boolean isOSInitialised(IDebugSession debugSession) throws DebugSessionException;

	/**
	 * Get the data model for this OS
	 * @return The OS data model
	 *
	 * @throws DebugSessionException
	 */
	IDataModel getDataModel() throws DebugSessionException;

	/**
	 * Return the OS context provider for this OS
	 *
	 * @return OS context provider
	 *
	 * @throws DebugSessionException
	 */
	IOSContextProvider getOSContextProvider() throws DebugSessionException;
}
