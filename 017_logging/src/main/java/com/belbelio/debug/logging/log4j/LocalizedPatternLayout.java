/*
 * Pattern layout that renders IFormattedMessage events as English or localised text, and gives
 * FormattedException throwables a stack representation built by ConsoleFormatter. format builds a
 * replacement LoggingEvent carrying the resolved string and throwable information, then hands it
 * to PatternLayout's own formatting.
 */
package com.belbelio.debug.logging.log4j;

import com.belbelio.debug.logging.ConsoleFormatter;
import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * PatternLayout with localisation methods
 *
 */
public class LocalizedPatternLayout extends PatternLayout {

    /**
     * False selects localised text; setEnglish switches every later format call.
     */
    private boolean english = false;

    public LocalizedPatternLayout() {
        super();
    }

    public LocalizedPatternLayout(final String pattern) {
        super(pattern);
    }

    @Override
    public String format(final LoggingEvent event) {

        ThrowableInformation ti = null;
        if (event.getThrowableInformation() != null) {
            if (event.getThrowableInformation().getThrowable() instanceof FormattedException) {
                final FormattedException de = (FormattedException) event.getThrowableInformation().getThrowable();
                ti = new ThrowableInformation(event.getThrowableInformation().getThrowable()) {
                    @Override
                    public String[] getThrowableStrRep() {
                        // Splits on single CR or LF characters, so CRLF text yields an empty entry
                        // between lines.
                        return ConsoleFormatter.getInstance().error(de).split("\\r|\\n"); //$NON-NLS-1$
                    }
                };
            } else {
                ti = event.getThrowableInformation();
            }
        }

        // Only this branch uses the substituted throwable information; events with other message
        // types are formatted from the original event.
        if (event.getMessage() instanceof IFormattedMessage) {
            final IFormattedMessage fm = (IFormattedMessage) event.getMessage();
            final String message = english ? fm.getEnglishValue() : fm.getLocalisedValue();
            final LoggingEvent newEvent = new LoggingEvent(event.getFQNOfLoggerClass(), event.getLogger(),
                    event.getTimeStamp(), event.getLevel(), message, event.getThreadName(), ti, event.getNDC(),
                    event.getLocationInformation(), event.getProperties());
            return super.format(newEvent);
        }
        return super.format(event);
    }

    public boolean isEnglish() {
        return english;
    }

    public void setEnglish(final boolean english) {
        this.english = english;
    }
}
