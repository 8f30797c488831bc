package com.belbelio.debug.logging.log4j;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout for the console: the message as the console formatter made it, which already holds its
 * level prefix and line separator. Stack traces are left to the appender.
 *
 */
public class CustomLayout extends Layout {

    protected final StringBuffer sbuf = new StringBuffer(256);

    @Override
    public String format(final LoggingEvent event) {
        sbuf.setLength(0);
        sbuf.append(event.getRenderedMessage());
        return sbuf.toString();
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public void activateOptions() {}
}
