/*
 * Resolves a thread-local storage key to a target address, or throws DebugException.
 */
package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IExecutionContextLocalStorageControl {
	IAddress resolveLocation(long tlsKey) throws DebugException;
}
