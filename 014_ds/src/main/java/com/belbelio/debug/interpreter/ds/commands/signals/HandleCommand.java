/*
 * Implements "handle": validate takes the signal name and the stop, nostop, print and noprint
 * keywords into three fields, and execute looks the signal up, checks it can take the change,
 * applies it and shows the signal in the same form as the signal listing. Each check comes before
 * any change, so a rejected command leaves the signal as it was.
 */
package com.belbelio.debug.interpreter.ds.commands.signals;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.Collections;
import java.util.List;

/**
 * Implements "handle SIGNAL [stop|nostop] [print|noprint]": sets whether the signal stops execution
 * and whether it is printed, then shows the signal. With no keyword the signal is only shown.
 */
public class HandleCommand extends AbstractDSCommand {

	/**
	 * Keywords are compared with equals, so case counts: "Stop" is an unknown argument.
	 */
	private static final String STOP = "stop"; //$NON-NLS-1$
	private static final String NOSTOP = "nostop"; //$NON-NLS-1$
	private static final String PRINT = "print"; //$NON-NLS-1$
	private static final String NOPRINT = "noprint"; //$NON-NLS-1$

	private String signalId;
	/**
	 * Null when the keyword was not given, so that property is left as it is.
	 */
	private Boolean stop;
	/**
	 * Null when neither print keyword was given, like stop.
	 */
	private Boolean print;

	public HandleCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException {
		ISignal signal;
		try {
			// A connection without signal support throws here, which is reported as signals being
			// unsupported.
			signal = connection.getSignalControl().getSignal(signalId);
		} catch (FeatureNotSupportedException e) {
			throw new DSException(Messages.SIGNALS_UNSUPPORTED, e);
		}
		if (signal == null) {
			throw new DSException(Messages.UNKNOWN_SIGNAL.format(signalId));
		}
		// A bare "handle SIGNAL" only shows it, so even a signal that cannot be modified passes.
		if ((stop != null || print != null) && !signal.canModify()) {
			throw new DSException(Messages.CANNOT_HANDLE_SIGNAL.format(signalId));
		}
		SignalProperties props = signal.getProperties();
		// Checked before stop is set, so a signal without the print property has neither change
		// applied.
		if (print != null && !props.contains(SignalProperties.PRINT_MESSAGE)) {
			throw new DSException(Messages.SIGNAL_DOESNT_SUPPORT_PRINTING.format(signalId));
		}

		if (stop != null) {
			signal.setStopOnSignal(stop, execContext);
		}
		if (print != null) {
			props.setProperty(SignalProperties.PRINT_MESSAGE, print);
		}

		ICommandResult result = getCommandResult();
		// The updated signal is shown as a listing of one.
		result.addInfo(InfoSignalsCommand.renderSignals(Collections.singletonList(signal)));
		return result;
	}

	@Override
	protected void validate(IConnection context) throws DSException {
		checkNoFlags();
		List<Parameter> params = getParameters();
		// The signal name is required; keywords are optional.
		if (params.isEmpty()) {
			throw new DSException(Messages.INSUFFICIENT_ARGUMENTS);
		}
		signalId = params.get(0).getValue();
		// When keywords clash the last one wins: "stop nostop" leaves stop false.
		for (Parameter param : params.subList(1, params.size())) {
			String keyword = param.getValue();
			if (STOP.equals(keyword)) {
				stop = Boolean.TRUE;
			} else if (NOSTOP.equals(keyword)) {
				stop = Boolean.FALSE;
			} else if (PRINT.equals(keyword)) {
				print = Boolean.TRUE;
			} else if (NOPRINT.equals(keyword)) {
				print = Boolean.FALSE;
			} else {
				throw new DSException(Messages.UNKNOWN_ARGUMENT.format(keyword));
			}
		}
	}
}
