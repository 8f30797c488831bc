package com.belbelio.debug.logging.log4j;

import com.belbelio.debug.logging.DualStreamConsole;
import com.belbelio.debug.logging.LogLevel;

import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Console appender that write to two {@link OutputStream} depending on the logger severity and some
 * loggers can be excluded from writing to the stream.
 *
 */
public class SplitStreamAppender extends ConsoleAppender {

    private Pattern excludeRegexp = null;

    /**
     * Default constructor will using the default layout and write to console
     */
    public SplitStreamAppender() {
        // Keeps the CustomLayout set by ConsoleAppender and does not call activateOptions.
        super(new DualStreamConsole(System.out, System.err));
    }

    /**
     * Constructor with the layout and streams to be used
     *
     */
    public SplitStreamAppender(final Layout layout, final OutputStream out, final OutputStream err) {
        super(new DualStreamConsole(out, err));
        if (layout == null) {
            // This check runs after the console has already been built.
            throw new NullPointerException("layout can't be null"); //$NON-NLS-1$
        }
        setLayout(layout);
        // Only the layout is activated.
        activateOptions();
    }

    public void setMaxLogLevel(final LogLevel level) {
        setThreshold(level.getLevel());
    }

    @Override
    public void activateOptions() {
        layout.activateOptions();
    }

    @Override
    protected void append(final LoggingEvent event) {
        // matches() needs the whole logger name to match, so excluding a package takes a pattern
        // such as "com\\.belbelio\\..*".
        if (excludeRegexp != null && excludeRegexp.matcher(event.getLoggerName()).matches()) {
            // we are excluded
            return;
        }
        super.append(event);
    }

    public void setExcludePackageRegexp(final String value) {
        // An invalid pattern throws PatternSyntaxException, and null throws NullPointerException.
        excludeRegexp = Pattern.compile(value);
    }
}
