/*
 * Builds the stop message for one Linux signal from that signal's number, id and localised
 * description.
 */
package com.belbelio.debug.os.linux.signals;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linux.Messages;
import com.belbelio.text.IFormattedMessage;

public class SignalPrinter implements ISignalPrinter {
	private final LinuxSignal signal;

	public SignalPrinter(LinuxSignal signal) {
		this.signal = signal;
	}
	
	@Override
	public IFormattedMessage getMessage(IConnection connection, IExecutionContext execContext) 
						throws DebugException {
		
		// The result uses the same message key that the observers log, with table data, when no
		// ISignal can be found for a stopped signal.
		final String desc = signal.getDescription().getLocalisedValue();
		return Messages.STOPPED_SIGNAL_WITH_DISC.format(signal.getSigNum(), signal.getId(), desc);
	}
}
