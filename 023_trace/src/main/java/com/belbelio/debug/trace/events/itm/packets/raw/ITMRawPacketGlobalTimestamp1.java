package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * First part of a global timestamp packet, with the timestamp LSBs.
 * Together with the second part these make up a 64 bit timestamp
 */
public class ITMRawPacketGlobalTimestamp1 implements ITMRawPacket {

    /**
     * least significant 26 bits of timestamp
     */
    public final int m_ts25_0;

    /**
     * the mask field of the packet
     */
    public final int m_mask;

    /**
     * the wrap flag of the packet
     */
    public final boolean m_wrap;

    /**
     * if a clock change notification occurred
     */
    public final boolean m_clk_ch;

    /**
     * Nothing is masked here. ts25_0 must fit in 26 bits (0..0x3FFFFFF) to form bits 25..0 of the
     * 64 bit value.
     */
    public ITMRawPacketGlobalTimestamp1(int ts25_0, int mask, boolean wrap, boolean clk_ch) {
        m_ts25_0 = ts25_0;
        m_mask = mask;
        m_wrap = wrap;
        m_clk_ch = clk_ch;
    }
}
