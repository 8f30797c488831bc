package com.belbelio.debug.trace.events.itm.packets.cooked;

/**
 * The value of a global timestamp, together with its clock change flag.
 */
public class GlobalTimestamp {

    /** The value of the global timestamp */
    public final long m_value;

    /**
     * Was any clock change notified? 
     */
    public final boolean m_clk_ch;

    /**
     * Immutable value holder; both fields are fixed at construction and never change.
     */
    public GlobalTimestamp(long value, boolean clk_ch) {
        m_value = value;
        m_clk_ch = clk_ch;
    }
}
