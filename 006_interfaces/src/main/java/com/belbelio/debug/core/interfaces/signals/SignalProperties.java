package com.belbelio.debug.core.interfaces.signals;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.text.IFormattedMessage;

/**
 * Signal properties.
 */
public class SignalProperties extends SimpleProperties {
	/**
	 * Signal will be printed to the debugger console when received.
	 */
	public static final PropertyKey<Boolean> PRINT_MESSAGE = new PropertyKey<>("printMessage");

	/**
	 * Signal printer.
	 */
	public static final PropertyKey<ISignalPrinter> SIGNAL_PRINTER = new PropertyKey<>("SignalPrinterProp");

	/**
	 * Signal is used by the debugger and must not be suppressed.
	 */
	public static final PropertyKey<Boolean> USED_BY_DEBUGGER = new PropertyKey<>("UsedByDebugger");

	/**
	 * This option describes the manner in which this signal is used by the debugger.
	 */
	public static final PropertyKey<IFormattedMessage> USED_BY_DEBUGGER_DESCRIPTION = new PropertyKey<>("UsedByDebuggerDescription");

	/**
	 * The break condition property for this signal.
	 */
	public static final PropertyKey<PropertyKey<Object>> BREAK_CONDITION = new PropertyKey<>("SignalBreakCondition");
}
