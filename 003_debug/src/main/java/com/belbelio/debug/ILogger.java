/*
 * Logging sink for the debugger: formatted info at two levels of detail, debug errors, and a
 * PrintStream for raw output.
 */
package com.belbelio.debug;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

import java.io.PrintStream;

public interface ILogger {
    public void info(IFormattedMessage info);

    public void detailedInfo(IFormattedMessage info);

    public void error(DebugException info);

    public PrintStream getStream();
}
