/*
 * Callback through which appenders adopt a newly selected LogOption's settings.
 */
package com.belbelio.debug.logging.log4j;

public interface ILoggingChangeListener {
    public void loggingChanged(LogOption option);
}
