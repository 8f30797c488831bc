/*
 * Console logger whose verbose flag, set once at construction, decides what is emitted. Both info
 * levels go to the class's Log only when verbose, while errors are always logged. The stream from
 * getStream feeds the same Log, or a NullOutputStream when not verbose.
 */
package com.belbelio.debug.core.cli;

import com.belbelio.debug.ILogger;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.OutputStreamLogger;
import com.belbelio.text.IFormattedMessage;

import java.io.PrintStream;

public class ConsoleProgrammLogger implements ILogger {
    private static final Log log = LogFactory.getLog(ConsoleProgrammLogger.class);
    private boolean verbose;
    private PrintStream stream;

    public ConsoleProgrammLogger(boolean verbose) {
        this.verbose = verbose;
        // The class has no setter for verbose, so the stream chosen here never changes.
        if (verbose) {
            // 20000 is the log4j INFO level
            stream = new PrintStream(new OutputStreamLogger(log, 20000));
        } else {
            stream = new PrintStream(new NullOutputStream());
        }
    }

    @Override
    public void detailedInfo(IFormattedMessage info) {
        if (verbose) {
            log.info(info);
        }
    }

    @Override
    public void error(DebugException info) {
        // Errors skip the verbose check, so they reach the log even in quiet mode.
        log.error(info);
    }

    @Override
    public PrintStream getStream() {
        return stream;
    }

    @Override
    public void info(IFormattedMessage info) {
        if (verbose) {
            log.info(info);
        }
    }
}
