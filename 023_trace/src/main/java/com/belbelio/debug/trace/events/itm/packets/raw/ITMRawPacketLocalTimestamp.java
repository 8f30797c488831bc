package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Local timestamp packet
 */
public class ITMRawPacketLocalTimestamp implements ITMRawPacket {

    /**
     * The timestamp value
     */
    public final int m_value;

    /**
     * Whether the timestamp was delayed
     */
    public final boolean m_timestamp_delayed;

    /**
     * Whether the packet itself was delayed
     */
    public final boolean m_packet_delayed;

    /**
     * The cooked LocalTimestamp takes a long, so this int value widens to it without loss.
     */
    public ITMRawPacketLocalTimestamp(int value, boolean timestamp_delayed, boolean packet_delayed) {
        m_value = value;
        m_timestamp_delayed = timestamp_delayed;
        m_packet_delayed = packet_delayed;
    }
}
