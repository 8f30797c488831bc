/*
 * Maps each of five log levels, from ERROR down to TRACE, to the log4j Level that getLevel
 * returns.
 */
package com.belbelio.debug.logging;

import org.apache.log4j.Level;

/**
 * Log levels, each with its log4j level.
 */
public enum LogLevel
{
    ERROR(Level.ERROR),
    WARN(Level.WARN),
    INFO(Level.INFO),
    DEBUG(Level.DEBUG),
    TRACE(Level.TRACE);

    private final Level level;

    private LogLevel(Level level)
    {
        this.level = level;
    }

    public Level getLevel()
    {
        return level;
    }
}
