package com.belbelio.debug.interpreter.ds.commands.signals;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements "info signals" and "info handle": a table of the signals that the connection knows,
 * with whether each stops execution and is printed. An optional parameter keeps only the signals
 * whose ID matches it, in the current wildcard style.
 */
public class InfoSignalsCommand extends AbstractDSCommand {

	private String filterText;

	public InfoSignalsCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	/**
	 * Lists the signals of the connection whose ID matches the filter; a null filter keeps all.
	 */
	public static List<ISignal> listSignals(IConnection connection, Pattern filter) throws DebugException {
		List<ISignal> signals = new ArrayList<ISignal>();
		try {
			for (ISignal signal : connection.getSignalControl().listSignals()) {
				if (filter == null || filter.matcher(signal.getId()).matches()) {
					signals.add(signal);
				}
			}
		} catch (FeatureNotSupportedException e) {
			throw new DSException(Messages.SIGNALS_UNSUPPORTED, e);
		}
		return signals;
	}

	/**
	 * Whether the signal is printed when it occurs. A signal without the print property is not.
	 */
	static boolean isPrinted(ISignal signal) throws DebugException {
		SignalProperties props = signal.getProperties();
		return props.contains(SignalProperties.PRINT_MESSAGE) && props.getProperty(SignalProperties.PRINT_MESSAGE);
	}

	/**
	 * Renders the signals as a table with the signal, stop, print and description columns.
	 */
	static UnlocalisedMessage renderSignals(List<ISignal> signals) throws DebugException {
		TableRenderer renderer = new TableRenderer(Messages.SIGNAL.getLocalisedValue(), Messages.STOP.getLocalisedValue(),
				Messages.PRINT.getLocalisedValue(), Messages.DESCRIPTION.getLocalisedValue());
		for (ISignal signal : signals) {
			renderer.addRow(signal.getId(), yesNo(signal.stopOnSignal()), yesNo(isPrinted(signal)),
					signal.getDescription() == null ? "" : signal.getDescription().getLocalisedValue()); //$NON-NLS-1$
		}
		return new UnlocalisedMessage(renderer.toString());
	}

	private static String yesNo(boolean value) {
		return value ? Messages.YES.getLocalisedValue() : Messages.NO.getLocalisedValue();
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException {
		ICommandResult result = getCommandResult();
		Pattern filter = null;
		if (filterText != null) {
			try {
				filter = state.getWildcardStyle().compile(filterText);
			} catch (PatternSyntaxException e) {
				throw new DSException(Messages.INVALID_REGEXP.format(filterText));
			} catch (SettingsException e) {
				throw new DSException(Messages.COULD_NOT_RETRIEVE_SETTING.format(e.getFormattedMessage()));
			}
		}

		List<ISignal> signals = listSignals(connection, filter);
		if (signals.isEmpty()) {
			result.addInfo(filter == null ? Messages.NO_SIGNALS.format() : Messages.NO_SIGNALS_MATCHING_FILTER.format());
		} else {
			result.addInfo(renderSignals(signals));
		}
		return result;
	}

	@Override
	protected void validate(IConnection context) throws DSException {
		checkNoFlags();
		if (getParameters().size() > 1) {
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		}
		if (getParameters().size() == 1) {
			filterText = getParameters().get(0).getValue();
		}
	}
}
