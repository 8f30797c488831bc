package com.belbelio.debug.extension.os.context;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.List;

/**
 * Interface which provides the information about OS contexts for this OS
 */
public interface IOSContextProvider {

	/**
	 * Return the current OS context
	 *
	 * @param debugSession the debug session on which the OS is defined
	 *
	 * @return Current OS context
	 *
	 * @throws DebugSessionException
	 */
	IOSContext getCurrentOSContext(IDebugSession debugSession) throws DebugSessionException;

	/**
	 * Return a list of all OS contexts
	 *
	 * @param debugSession the debug session on which the OS is defined
	 *
	 * @return List of all OS contexts
	 *
	 * @throws DebugSessionException
	 */
	List<IOSContext> getAllOSContexts(IDebugSession debugSession) throws DebugSessionException;

	/**
	 * Return the register result (value of register in current OS context) of a saved register in a specified OS context
	 *
	 * @param debugSession the debug session on which the OS is defined
	 * @param context Context where to read the saved register
	 * @param register Register name to read
	 *
	 * @return Current or saved register value, in the current or saved context(if available) (null if not available in specified context)
	 *
	 * @throws DebugSessionException
	 */
	IExpressionResult getOSContextSavedRegister(IDebugSession debugSession, IOSContext context, String register) throws DebugSessionException;
}
