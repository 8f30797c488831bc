package com.belbelio.debug.logging;

import com.belbelio.debug.logging.log4j.ConsoleAppender;
import com.belbelio.debug.logging.log4j.LocalizedPatternLayout;
import com.belbelio.debug.logging.log4j.LogOption;
import com.belbelio.debug.logging.log4j.ThreadAwareAppenderWrapper;
import com.belbelio.text.FormattedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class contains the log utilities implementation.
 * <p>
 * This class uses log4j for the underlying logging.
 */
public class LogFactory
{
    /**
     * The default value for the -log level.
     */
    public static final String DEFAULT_LOG_LEVEL = "info";

    /**
     * This is the most recently chosen configuration. getConfigFile updates it even when the
     * configuration is never applied.
     */
    private static URL loggingConfigFile; 
    
    // Support log file; may be null
    private static File supportLogFile;
    /**
     * Appenders added here are tracked so they can be re-attached after PropertyConfigurator
     * rewrites the root logger, and so they can be removed per thread.
     */
    private static List<ThreadAwareAppenderWrapper> consoleAppenders;
    private static List<ThreadAwareAppenderWrapper> fileAppenders;

    static 
    {
        // The INFO file is only recorded here. resetLogging does not apply it.
        loggingConfigFile =  LogOption.INFO.getConfigFile();
        consoleAppenders = new ArrayList<ThreadAwareAppenderWrapper>();
        fileAppenders = new ArrayList<ThreadAwareAppenderWrapper>();
        resetLogging();
    }
    
    /**
     * Get the logger with the specific class name 
     * @param clazz
     * @return log
     */
    public static Log getLog(Class<?> clazz)
    {
        return new Log(Logger.getLogger(clazz.getName()));
    }

    /**
     * Gets the logger for a given name.
     * 
     * @param name the name to get a logger for
     * 
     * @return the <code>Log</code> object to use.
     */
    public static Log getLog(String name)
    {
        return new Log(Logger.getLogger(name));
    }
    
    /**
     * Configures the appenders to use the specified log file.
     * <p>
     * This sets the configuration parameters for the logger.
     * 
     * @param configFile
     *           the URL for the configuration file to use to setup logging
     * @throws IOException
     *            an IO Exception occurs creating the file based appenders
     */
    private static synchronized void setupLogging(URL configFile) throws IOException
    {
        // configure can detach and close the root appenders. Marking these as not closeable keeps
        // them usable so they can be re-attached below.
        for (ThreadAwareAppenderWrapper appender : consoleAppenders)
        {
            appender.setCloseable(false);
        }
        
        for (ThreadAwareAppenderWrapper appender : fileAppenders)
        {
            appender.setCloseable(false);
        }
        
        loggingConfigFile = configFile;
        // Any level or appender change made outside this class is replaced by the file's settings.
        PropertyConfigurator.configure(configFile);
        
        for (ThreadAwareAppenderWrapper appender : consoleAppenders)
        {
            appender.setCloseable(true);
            Logger.getRootLogger().addAppender(appender);
        }
        
        for (ThreadAwareAppenderWrapper appender : fileAppenders)
        {
            appender.setCloseable(true);
            Logger.getRootLogger().addAppender(appender);
        }
    }
    
    /**
     * Adds a console appender writing to the given streams.
     * 
     * @param out stdout stream to use
     * @param err stderr stream to use 
     */
    public static void addConsoleAppender(OutputStream out, OutputStream err)
    {
        addConsoleAppender(new DualStreamConsole(out, err));
    }
    
    /**
     * Adds a console appender writing to the given console.
     * 
     * @param console the console to use. 
     */
    public static synchronized void addConsoleAppender(IConsole console)
    {
        ConsoleAppender appender = new ConsoleAppender(console);
        appender.setPrintExceptions(false);
        // The threshold is taken from the root level at the moment of adding. Later changes reach
        // the appender through loggingChanged.
        appender.setThreshold(Logger.getRootLogger().getLevel());
        ThreadAwareAppenderWrapper tAppender = new ThreadAwareAppenderWrapper(appender);
        // The wrapper is what isCurrentThreadAppender is asked about, so getCurrentConsole and
        // removeSessionAppenders find this appender through it.
        Logger.getRootLogger().addAppender(tAppender);
        consoleAppenders.add(tAppender);
    }

    /**
     * Updates any existing appenders based on log level change.
     * 
     * @param option
     *            the log value that was specified
     */
    private static synchronized void loggingChanged(LogOption option)
    {
        for (ThreadAwareAppenderWrapper appender : consoleAppenders)
        {
            appender.loggingChanged(option);
        }
        
        for (ThreadAwareAppenderWrapper appender : fileAppenders)
        {
            appender.loggingChanged(option);
        }
    }
    
    /**
     * Gets the configuration filename based on the level information.
     * <p>
     * This does a case-insensitive search for one of the known command line strings.
     * 
     * @param logLevel
     *            the user specified level value
     * @throws FormattedException
     *             if the <code>logLevel</code> wasn't a known level and a file couldn't be found
     * 
     * @return the URL to use when configuring logging
     */
    public static URL getConfigFile(String logLevel) throws FormattedException
    {
        if (logLevel == null)
        {
            logLevel = LogOption.INFO.getOptionName();
        }
        // This records the URL as the current configuration even though nothing applies it yet.
        loggingConfigFile = getLogLevelFile(logLevel);
        return loggingConfigFile;
    }

    /**
     * Gets the configuration file being used.
     * <p>
     * This starts with the {@link LogOption#INFO INFO} configuration and is updated by
     * {@link #getConfigFile getConfigFile()} and {@link #setupLogging setupLogging()}.
     * 
     * @return the configuration file URL.
     */
    public static URL getLogConfigFile()
    {
        return loggingConfigFile;
    }
    
    /**
     * Matching lowercases the value and compares it with the option names, so "INFO" and "info"
     * both match. A null value throws NullPointerException. Returns null when nothing matches.
     */
    private static LogOption getLogOption(String optionValue)
    {
        LogOption[] options = LogOption.values();
        
        for (LogOption option : options)
        {
            if (optionValue.toLowerCase(Locale.ENGLISH).equals(option.getOptionName()))
            {
                return option;
            }
        }
        
        return null;
    }

    public static boolean isBuiltInConfig(String optionValue)
    {
        if (getLogOption(optionValue) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Values that are not built-in options, such as a custom file path, always print exceptions.
     */
    public static boolean shouldPrintExceptions(String optionValue)
    {
        LogOption logOption = getLogOption(optionValue);
        if (logOption != null)
        {
            return logOption.printExceptions();
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Gets the config file for the log level.
     * 
     * @param optionValue the selected level or a file name
     * @return the {@link URL} for the file to use 
     * @throws FormattedException if the file does not exist or can't be converted to a URL
     */
    private static URL getLogLevelFile(String optionValue) throws FormattedException
    {
        try
        {
            URL url = null; 
            
            LogOption logOption = getLogOption(optionValue);
            if (logOption != null)
            {
                url = logOption.getConfigFile();
            }
            // An unknown option, or a built-in option with no config URL, is treated as a file
            // path.
            if (url == null)      // check for a filename
            {
                File file = new File(optionValue);
                if (!file.exists())
                {
                    throw new FormattedException(Messages.LOG_FILE_DOES_NOT_EXIST.format(optionValue));
                }
                url = file.toURI().toURL();
            }
            return url;
        }
        catch (IOException e)
        {
            // Conversion to a URL can throw MalformedURLException, which is an IOException, and it
            // lands here.
            throw new FormattedException(Messages.UNABLE_TO_FIND_DEFAULT_LOG_FILE.format(optionValue));
        }
    }
    
    /**
     * Determines if the logging subsystem has been configured.
     * 
     * @return <code>true</code> if the <code>Logger</code> has
     * been configured.
     */
    public static boolean isReady()
    {
        // "Ready" means only that the root logger has at least one appender attached.
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }
    
    /**
     * Resets the current log configuration to defaults.
    */
    public static synchronized void resetLogging()
    {
        // Console and file appenders are forgotten here.
        Logger.getRootLogger().removeAllAppenders();
        
        consoleAppenders = new ArrayList<ThreadAwareAppenderWrapper>();
        fileAppenders = new ArrayList<ThreadAwareAppenderWrapper>();
        
        // resetConfiguration resets logger levels, so the default level must be set after it.
        LogManager.resetConfiguration();
        
        // Set the default level here.
        Logger.getRootLogger().setLevel(Level.INFO);
    }
    
    /**
     * Change the log level for the logging. If the target is currently logging to a file the file will continue to
     * be used.
     * 
     * @param value the log value to change to
     * @throws FormattedException if the log configuration file could not be created.
     */
    public static void changeLogLevel(String value) throws FormattedException
    {
        LogOption logOption = getLogOption(value);
        URL configFile = null;
        if (logOption != null)
        {
            configFile = logOption.getConfigFile();
        }
        else
        {
            // For a custom path, getConfigFile also records the URL. For a built-in option,
            // setupLogging records it instead.
            configFile = LogFactory.getConfigFile(value);
        }
        try
        {
            LogFactory.setupLogging(configFile);
            if (logOption != null)
            {
                // Only built-in options are pushed to the tracked appenders. A custom file leaves
                // their settings as they were.
                LogFactory.loggingChanged(logOption);
            }
        }
        catch (IOException ioe)
        {
            throw new FormattedException(Messages.LOG_FILE_ERROR.format(ioe.getMessage()), ioe);
        }
    }
        
    /**
     * Change the log level for the logging. If the target is currently logging to a file the file will continue to
     * be used.
     * 
     * @param logOption the log value to change to
     * @throws FormattedException if the log configuration file could not be created.
     */
    public static void changeLogLevel(LogOption logOption) throws FormattedException
    {
        changeLogLevel(logOption.getOptionName());
    }

    /**
     * Sets the output log file to use.
     * 
     * @param targetFile
     * @throws IOException
     */
    public static synchronized void changeLogTargetFile(String targetFile) throws IOException
    {
        // Only the current thread's file appender is removed, and at most one.
        removeFileAppenders();
        
        if (targetFile != null)
        {
            // The file is opened in append mode. %l relies on the FQCN that Log passes to log4j.
            FileAppender fileAppender = new FileAppender(new LocalizedPatternLayout("%d %-5p %t %l - %m%n"), targetFile, true);
            ThreadAwareAppenderWrapper tAppender = new ThreadAwareAppenderWrapper(fileAppender);
            Logger.getRootLogger().addAppender(tAppender);
            fileAppenders.add(tAppender);
        }
    }
    
    private static synchronized void removeSessionAppenders(List<ThreadAwareAppenderWrapper> appenders)
    {
        Iterator<ThreadAwareAppenderWrapper> it = appenders.iterator();
        
        while (it.hasNext())
        {
            ThreadAwareAppenderWrapper appender = it.next();
            
            if (appender.isCurrentThreadAppender())
            {
               Logger.getRootLogger().removeAppender(appender);
               it.remove();
               if (appender.getWrappedAppender() instanceof FileAppender)
               {
                   appender.close();
               }
               // The loop stops at the first match, so each call removes at most one appender per
               // list.
               break;
            }
        }
    }
    
    /**
     * Retrieves the console writer used for this thread/engine
     * 
     * @return the current console, or <code>null</code> none could be found
     */
    public static synchronized IConsole getCurrentConsole()
    {
        for (ThreadAwareAppenderWrapper appender : consoleAppenders)
        {
            if (appender.isCurrentThreadAppender() && appender.getWrappedAppender() instanceof ConsoleAppender)
            {
                ConsoleAppender consoleAppender = (ConsoleAppender) appender.getWrappedAppender();
                return consoleAppender.getConsole();
            }
        }
        
        return null;
    }

    private static void removeFileAppenders()
    {
        removeSessionAppenders(fileAppenders);
    }
    
    /**
     * Removes any session based appenders for the current session/thread
     */
    public static void removeSessionAppenders()
    {
        removeSessionAppenders(consoleAppenders);
        removeFileAppenders();
    }

    /**
     * Get the support log file handle.
     * 
     * @return the file handle. Null if the log file is not to be written.
     */
    public static File getSupportLogFile()
    {
        return supportLogFile;
    }
    
    /**
     * @param file the file handle for the support log. Can be null.
     */
    public static void setSupportLogFile(File file)
    {
        // ConsoleFormatter reads this value for reportable exceptions and adds its absolute path
        // to the message.
        supportLogFile = file;
    }
}
