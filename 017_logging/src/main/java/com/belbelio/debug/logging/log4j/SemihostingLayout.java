package com.belbelio.debug.logging.log4j;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout for creating output stream via semihosting.
 *
 */
public class SemihostingLayout extends CustomLayout {

    @Override
    public String format(final LoggingEvent event) {
        // Writes only the message text, with no level, time or line separator.
        sbuf.setLength(0);
        sbuf.append(event.getMessage());
        return sbuf.toString();
    }
}
