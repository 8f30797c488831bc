/*
 * Fixed set of logging modes, each pairing a log4j properties file, whether appenders print
 * exceptions, a short option name and a layout instance.
 */
package com.belbelio.debug.logging.log4j;

import com.belbelio.debug.logging.LogFactory;

import java.net.URL;

import org.apache.log4j.Layout;

/**
 * Logging options, each with its configuration file, exception printing setting and layout
 *
 */
public enum LogOption {
    /**
     * Resources resolve relative to LogFactory's package, so these point into its log4j
     * subdirectory, and getResource gives null if a file is absent. Each constant creates its
     * layout once when the enum loads, and that instance is shared by every appender it is handed
     * to.
     */
    INFO(LogFactory.class.getResource("log4j/info.logging.properties"), false, "info", new CustomLayout()), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    INFOEX(LogFactory.class.getResource("log4j/infoex.logging.properties"), true, "infoex", new CustomLayout()), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /**
     * Clock time, level padded to five characters, thread, caller location and message.
     */
    DEBUG(LogFactory.class.getResource("log4j/debug.logging.properties"), true, "debug", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            new LocalizedPatternLayout("%d{HH:mm:ss} %-5p %t %l - %m")), //$NON-NLS-1$
    /**
     * %r prints elapsed milliseconds instead of clock time.
     */
    TRACE(LogFactory.class.getResource("log4j/trace.logging.properties"), true, "trace", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            new LocalizedPatternLayout("%r:%-5p %t %l - %m")); //$NON-NLS-1$

    private URL configFile;
    private boolean printExceptions;
    private String optionName;
    private Layout layout;

    private LogOption(final URL configFile, final boolean printExceptions, final String optionName,
            final Layout layout) {
        this.configFile = configFile;
        this.printExceptions = printExceptions;
        this.optionName = optionName;
        this.layout = layout;
    }

    public URL getConfigFile() {
        return configFile;
    }

    public boolean printExceptions() {
        return printExceptions;
    }

    public String getOptionName() {
        return optionName;
    }

    public Layout getLayout() {
        return layout;
    }
}
