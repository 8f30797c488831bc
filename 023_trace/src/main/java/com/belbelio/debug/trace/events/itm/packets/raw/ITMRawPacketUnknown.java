package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * unknown packet
 */
public class ITMRawPacketUnknown implements ITMRawPacket {

    /**
     * Byte length of the unknown packet
     */
    public final int m_length;

    /**
     * The length in bytes is stored as given, with no range check.
     */
    public ITMRawPacketUnknown(int length) {
        this.m_length = length;
    }
}
