/*
 * Reports channel text that cannot be parsed; ChannelSet.parse throws it with a localised message
 * and the NumberFormatException as its cause.
 */
package com.belbelio.debug.trace.events;

public class ChannelParseException extends Exception {

    public ChannelParseException(String message) {
        super(message);
    }

    public ChannelParseException() {
        super();
    }

    public ChannelParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChannelParseException(Throwable cause) {
        super(cause);
    }

}
