package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Second part of a global timestamp packet, with the timestamp MSBs
 */
public class ITMRawPacketGlobalTimestamp2 implements ITMRawPacket {

    /**
     * most significant 38 bits of timestamp
     */
    public final long m_ts63_26;

    /**
     * These are bits 63..26; shifted left by 26, they sit above the first part's 26 bits.
     */
    public ITMRawPacketGlobalTimestamp2(long ts63_26) {
        m_ts63_26 = ts63_26;
    }
}
