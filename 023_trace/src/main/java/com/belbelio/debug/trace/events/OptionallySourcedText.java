/*
 * Holds a piece of text together with an optional port and an optional comparator value, either of
 * which may be empty.
 */
package com.belbelio.debug.trace.events;

import java.util.Optional;

/**
 * Represents optionally sourced text.
 */
public class OptionallySourcedText {

    final public Optional<Byte> m_port;

    final public Optional<Integer> m_comparator;

    final public String m_text;

    public OptionallySourcedText(final Optional<Byte> port, final Optional<Integer> comparator, final String text) {
        this.m_port = port;
        this.m_comparator = comparator;
        this.m_text = text;
    }
}
