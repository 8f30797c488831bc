package com.belbelio.debug.logging;

import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class defines the interface for a client to the {@link LogFactory}.
 */
public class Log 
{
    /**
     * Passed to log4j as the wrapper class name, so location data such as %l in the file layout
     * points at the caller of Log rather than at this class.
     */
    private static final String FQCN = Log.class.getName();
    
    private Logger wrappedLog;    
    /**
     * Appenders receive the formatter's text, not the raw message. Debug and trace text always
     * ends with a line separator. Info and warn text ends with one only when the message asks for
     * it.
     */
    private final ConsoleFormatter formatter = ConsoleFormatter.getInstance();

    /**
     * @param log the log4j logger to wrap
     */
    Log(Logger log)
    {
        wrappedLog = log;
    }

    private void log(Level level, Object message, Throwable th)
    {
        // All level methods funnel through here, except the exception-taking warn and error, which
        // call log4j directly with the same FQCN.
        wrappedLog.log(FQCN, level, message, th);
    }

    /**
     * Logs at trace level.
     * 
     * @param message log entry message
     */
    public void trace(Object message)
    {
        trace(message, null);
    }
    
    /**
     * Logs at trace level.
     * 
     * @param message log entry message
     * @param th exception to be logged
     */
    public void trace(Object message, Throwable th)
    {
        log(Level.TRACE, formatter.trace(message), th);
    }
    
    /**
     * Logs at trace level.
     * 
     * @param message log entry message
     * @param parameters parameters for the message formatting
     */
    public void trace(IMessage message, Object... parameters)
    {
        // The message is formatted first and then passed on as an Object, so the formatter only
        // sees the formatted result.
        trace(message.format(parameters), null);
    }

    /**
     * @param message  message
     */
    public void trace(IFormattedMessage  message)
    {
        trace(message, null);
    }

    /**
     * @param message message
     * @param th exception
     */
    public void trace(IFormattedMessage message, Throwable th)
    {
        // The cast selects the Object overload. Without it, this call would resolve to this same
        // method and recurse without end.
        trace((Object)message, th);
    }    

    /**
     * Logs at debug level.
     * 
     * @param message log entry message
     */
    public void debug(Object message)
    {
        debug(message, null);
    }
    
    /**
     * Logs at debug level.
     * 
     * @param message log entry message
     * @param th exception to be logged
     */
    public void debug(Object message, Throwable th)
    {
        log(Level.DEBUG, formatter.debug(message), th);
    }
    
    /**
     * Logs at debug level.
     * 
     * @param message log entry message
     * @param parameters parameters for the message formatting
     */
    public void debug(IMessage message, Object... parameters)
    {
        debug(message.format(parameters), null);
    }

    /**
     * @param message  message
     */
    public void debug(IFormattedMessage  message)
    {
        debug(message, null);
    }

    /**
     * @param message message
     * @param th exception
     */
    public void debug(IFormattedMessage message, Throwable th)
    {
        // The cast selects the Object overload. Without it, this method would call itself.
        debug((Object)message, th);
    }    

    /**
     * Logs information with priority to the user
     * 
     * @param message   log entry message
     * @param parameters parameters for the message formatting
     */
    public void info(IMessage message, Object... parameters)
    {
        info(message.format(parameters), null);
    }

    /**
     * Logs informational events that most users would want to see.
     * 
     * @param message log entry message
     */
    public void info(IFormattedMessage message)
    {
        info(message, null);
    }

    /**
     * Logs informational events that most users would want to see.
     * 
     * @param message log entry message
     * @param th  exception
     */
    public void info(IFormattedMessage   message, Throwable th)
    {
        // The throwable goes only to log4j. The formatted text is built from the message alone.
        log(Level.INFO, formatter.info(message), th);
    }

    /**
     * Logs information with priority to the user
     * 
     * @param message   log entry message
     * @param parameters parameters for the message formatting
     */
    public void warn(IMessage message, Object... parameters)
    {
        warn(message.format(parameters), null);
    }

    /**
     * Logs recoverable error conditions that would be of concern to a user or developer.
     * 
     * @param message log entry message
     */
    public void warn(IFormattedMessage message)
    {
        warn(message, null);
    }

    /**
     * Logs recoverable error conditions that would be of concern to a user or developer.
     * 
     * @param message log entry message
     * @param th  exception
     */
    public void warn(IFormattedMessage message, Throwable th)
    {
        log(Level.WARN, formatter.warn(message), th);
    }

    /**
     * Logs recoverable error conditions that would be of concern to a user or developer.
     * 
     * @param e  exception
     */
    public void warn(FormattedException e)
    {
        String message = formatter.warn(e);
        wrappedLog.log(FQCN, Level.WARN, message, e);
    }

    /**
     * Logs recoverable error conditions that would be of concern to a user or developer.
     * 
     * @param e  exception
     * @param context current context
     */
    public void warn(FormattedException e, ILogContext context)
    {
        String message = formatter.warn(e, context);
        // The exception reaches log4j as the throwable as well as being part of the text. Console
        // appenders made by LogFactory are set not to print exceptions.
        wrappedLog.log(FQCN, Level.WARN, message, e);
    }

    /**
     * Logs unrecoverable errors that would be of concern to a user or developer.
     * 
     * @param e  exception
     */
    public void error(FormattedException e)
    {
        String message = formatter.error(e);
        wrappedLog.log(FQCN, Level.ERROR, message, e);     
    }

    /**
     * Logs unrecoverable errors that would be of concern to a user or developer.
     * 
     * @param e  exception
     * @param context current context
     */
    public void error(FormattedException e, ILogContext context)
    {
        String message = formatter.error(e, context);
        wrappedLog.log(FQCN, Level.ERROR, message, e);     
    }

    /**
     * @return <code>true</code> if debug logging is enabled 
     */
    public boolean isDebugEnabled()
    {
        return wrappedLog.isDebugEnabled();
    }
    
    /**
     * @return <code>true</code> if error logging is enabled 
     */
    public boolean isErrorEnabled()
    {
        // Log4j's Logger has no isErrorEnabled or isWarnEnabled, so isEnabledFor is used for these
        // levels.
        return wrappedLog.isEnabledFor(Level.ERROR);   
    }

    /**
     * @return <code>true</code> if info level logging is enabled 
     */
    public boolean isInfoEnabled()
    {
        return wrappedLog.isInfoEnabled();
    }
    /**
     * @return <code>true</code> if trace logging is enabled 
     */
    public boolean isTraceEnabled()
    {
        return wrappedLog.isTraceEnabled();
    }
    
    /**
     * @return <code>true</code> if warn level logging is enabled 
     */
    public boolean isWarnEnabled()
    {
        return wrappedLog.isEnabledFor(Level.WARN);   
    }
    
}
