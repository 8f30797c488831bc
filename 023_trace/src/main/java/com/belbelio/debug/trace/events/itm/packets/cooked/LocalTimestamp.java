package com.belbelio.debug.trace.events.itm.packets.cooked;

/**
 * A local timestamp value together with its delay flags.
 */
public class LocalTimestamp {

    /** The timestamp value */
    public final long m_value;

    /**
     * did the timestamp emission encounter delay?
     */
    public final boolean m_timestamp_delayed;

    /**
     * did the TS packet experience delay?
     */
    public final boolean m_packet_delayed;

    /**
     * Immutable; the value and both delay flags are independent and kept exactly as given.
     */
    public LocalTimestamp(long value, boolean timestamp_delayed, boolean packet_delayed) {
        m_value = value;
        m_timestamp_delayed = timestamp_delayed;
        m_packet_delayed = packet_delayed;
    }
}
