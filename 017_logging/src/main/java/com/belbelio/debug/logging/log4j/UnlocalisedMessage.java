/*
 * Formatted message holding one fixed string that serves as both English and localised text, for
 * output that has no bundle entry. It reports code -1 and a null layer, and getMessage exposes the
 * same text through the IMessage interface.
 */
package com.belbelio.debug.logging.log4j;

import com.belbelio.text.AbstractFormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

public class UnlocalisedMessage extends AbstractFormattedMessage {

    private final String message;

    public UnlocalisedMessage(final String text) {
        this.message = text;
    }

    @Override
    public int getCode() {
        return -1;
    }

    @Override
    public String getEnglishValue() {
        return message;
    }

    @Override
    public String getLocalisedValue() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

    /**
     * The adapter ignores all parameters; format returns this instance rather than a new message.
     */
    public IMessage getMessage() {
        return new IMessage() {

            @Override
            public IFormattedMessage format(final Object... args) {
                return UnlocalisedMessage.this;
            }

            public int getCode() {
                return UnlocalisedMessage.this.getCode();
            }

            @Override
            public String getEnglishValue(final Object... parameters) {
                return message;
            }

            @Override
            public String getLocalisedValue(final Object... parameters) {
                return message;
            }

            public ILayer getLayer() {
                return UnlocalisedMessage.this.getLayer();
            }

        };
    }

    @Override
    public ILayer getLayer() {
        return null;
    }

    /**
     * Returns a new instance with the flag set, leaving this one unchanged.
     */
    public IFormattedMessage setAddLineSeparator(final boolean addLineSeparator) {
        final UnlocalisedMessage msg = new UnlocalisedMessage(message);
        msg.addLineSeparator = addLineSeparator;
        return msg;
    }
}
