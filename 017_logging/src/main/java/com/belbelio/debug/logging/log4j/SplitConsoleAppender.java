package com.belbelio.debug.logging.log4j;

import org.apache.log4j.Layout;

/**
 * Console appender that write to System.out and System.err with a custom layout
 *
 */
public class SplitConsoleAppender extends SplitStreamAppender {

    /**
     * Default constructor using the default layout of CustomLayout
     */
    public SplitConsoleAppender() {}

    /**
     * Constructor with the layout to be used
     *
     * @param layout the layout to use
     */
    public SplitConsoleAppender(final Layout layout) {
        // System.out and System.err are read once here, so a later System.setOut or System.setErr
        // does not move this appender.
        super(layout, System.out, System.err);
    }
}
