package com.belbelio.debug.core.interfaces.signals;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

/**
 * Signal print control.
 */
public interface ISignalPrinter {
	/**
	 * @return a message if the signal is printed to the console.
	 */
	IFormattedMessage getMessage(IConnection connection, IExecutionContext supportContext) throws DebugException;
}
