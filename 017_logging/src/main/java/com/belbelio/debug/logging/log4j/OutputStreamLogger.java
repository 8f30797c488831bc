/*
 * OutputStream that collects written characters into lines and sends each completed line to a Log
 * at the level given to the constructor. write appends one byte as a char, then writeBuffer emits
 * every full line, so output reaches the log line by line. close emits any trailing partial line
 * and then makes further writes fail.
 */
package com.belbelio.debug.logging.log4j;

import com.belbelio.debug.logging.Log;
import com.belbelio.text.FormattedException;
import com.belbelio.util.Platform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to redirect output to a Log stream
 *
 */
public class OutputStreamLogger extends OutputStream {

    /**
     * The level constants use log4j's level integer values; logMessage switches on them.
     */
    public static final int INFO_LEVEL = 20000;

    public static final int DEBUG_LEVEL = 10000;

    public static final int WARN_LEVEL = 30000;

    public static final int TRACE_LEVEL = 5000;

    public static final int ERROR_LEVEL = 40000;

    /**
     * Holds text not yet ended by Platform.LS.
     */
    protected StringBuilder buffer = new StringBuilder(128);

    private boolean hasBeenClosed = false;
    private Log extLog;
    private int level;

    /**
     * Constructor
     *
     * @param log the log to redirect to
     * @param level the logging level
     */
    public OutputStreamLogger(final Log log, final int level) {
        this.level = level;
        extLog = log;
    }

    @Override
    public void close() {

        writeBuffer();
        if (buffer.length() > 0) {
            final String msg = buffer.toString();
            buffer.setLength(0);
            logMessage(msg);
        }
        hasBeenClosed = true;

    }

    /**
     * Logs every complete line in the buffer and removes it from the buffer
     */
    public void writeBuffer() {
        int lineEnd = -1;
        // Loops because one buffer can hold several separators. For example, with LS "\n",
        // "a\nb\nc" logs "a" and "b" and keeps "c". With a two-character separator such as "\r\n",
        // a lone "\n" never completes a line.
        while ((lineEnd = buffer.indexOf(Platform.LS)) != -1) {
            final String msg = buffer.substring(0, lineEnd);
            buffer.delete(0, lineEnd + Platform.LS.length());
            logMessage(msg);
        }
    }

    /**
     * Trace and debug receive plain strings, info and warn an UnlocalisedMessage, and error a
     * FormattedException wrapping one; any other level value falls back to debug.
     */
    protected void logMessage(final String msg) {
        switch (level) {
            case TRACE_LEVEL:
                extLog.trace(msg);
                break;
            case DEBUG_LEVEL:
                extLog.debug(msg);
                break;
            case INFO_LEVEL:
                extLog.info(new UnlocalisedMessage(msg));
                break;
            case WARN_LEVEL:
                extLog.warn(new UnlocalisedMessage(msg));
                break;
            case ERROR_LEVEL:
                extLog.error(new FormattedException(new UnlocalisedMessage(msg)));
                break;
            default:
                extLog.debug(msg);
        }
    }

    @Override
    public void write(final int value) throws IOException {
        // Writes after close are rejected. close itself can run again and then only flushes an
        // already empty buffer.
        if (hasBeenClosed) {
            throw new IOException("The stream has been closed"); //$NON-NLS-1$
        }
        buffer.append((char) value);
        writeBuffer();
    }
}
