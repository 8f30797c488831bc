/*
 * Log4j appender that forwards each event to an IConsole as a message tagged with a console
 * category derived from the event level, carrying the layout's formatted text. When the layout
 * leaves throwables to the appender and printExceptions is set, the stack trace lines follow as
 * separate messages in the same category. printExceptions starts true, and loggingChanged
 * overwrites it from the chosen LogOption.
 */
package com.belbelio.debug.logging.log4j;

import com.belbelio.debug.logging.IConsole;
import com.belbelio.debug.logging.IConsoleMessage;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.Platform;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender writing to an {@link IConsole} and implementing some Log4J specific methods
 *
 */
public class ConsoleAppender extends AppenderSkeleton implements ILoggingChangeListener {

    private boolean printExceptions = true;

    private IConsole console;

    /**
     * Default contructor using {@link LogFactory#getCurrentConsole()}
     */
    public ConsoleAppender() {
        // Throws when LogFactory has no current console, so this constructor never yields an
        // appender without an output target; the layout defaults to CustomLayout.
        console = LogFactory.getCurrentConsole();
        if (console == null) {
            throw new RuntimeException("Unable to find the debug console");
        }
        setLayout(new CustomLayout());
    }

    /**
     * Constructor with a custom {@link IConsole}
     *
     * @param console the console to use
     */
    public ConsoleAppender(final IConsole console) {
        this.console = console;
        setLayout(new CustomLayout());
    }

    private IConsoleMessage.Category getCategory(final LoggingEvent event) {
        final IConsoleMessage.Category category;
        // FATAL and ERROR map to error, WARN to warning, DEBUG and TRACE to debug, and every other
        // level to info.
        if (event.getLevel().equals(Level.ERROR) || event.getLevel().equals(Level.FATAL)) {
            category = IConsoleMessage.Category.OUTPUT_ERROR;
        } else if (event.getLevel().equals(Level.WARN)) {
            category = IConsoleMessage.Category.OUTPUT_WARNING;
        } else if (event.getLevel().equals(Level.DEBUG) || event.getLevel().equals(Level.TRACE)) {
            category = IConsoleMessage.Category.OUTPUT_DEBUG;
        } else {
            category = IConsoleMessage.Category.OUTPUT_INFO;
        }
        return category;
    }

    /**
     * Wraps the category and text in an anonymous IConsoleMessage that simply returns the two
     * captured values.
     */
    private IConsoleMessage getConsoleMessage(final IConsoleMessage.Category category, final String text) {
        return new IConsoleMessage() {
            @Override
            public IConsoleMessage.Category getCategory() {
                return category;
            }

            @Override
            public String getText() {
                return text;
            }
        };
    }

    @Override
    protected void append(final LoggingEvent event) {
        final IConsoleMessage.Category category = getCategory(event);
        console.print(getConsoleMessage(category, layout.format(event)));
        // A layout that ignores throwables leaves the stack trace out of its text, so it is
        // printed here. Each line gets Platform.LS appended because the throwable representation
        // holds lines without separators.
        if (layout.ignoresThrowable() && printExceptions) {
            final String[] lines = event.getThrowableStrRep();
            if (lines != null) {
                final int len = lines.length;
                for (int i = 0; i < len; i++) {
                    console.print(getConsoleMessage(category, lines[i] + Platform.LS));
                }
            }
        }
    }

    public boolean isPrintExceptions() {
        return printExceptions;
    }

    public void setPrintExceptions(final boolean printExceptions) {
        this.printExceptions = printExceptions;
    }

    @Override
    public void close() {
        console.close();
    }

    @Override
    public boolean requiresLayout() {
        // append always calls layout.format, so a layout must be set before events arrive.
        return true;
    }

    @Override
    public void loggingChanged(final LogOption option) {
        printExceptions = option.printExceptions();
    }

    public IConsole getConsole() {
        return console;
    }
}
