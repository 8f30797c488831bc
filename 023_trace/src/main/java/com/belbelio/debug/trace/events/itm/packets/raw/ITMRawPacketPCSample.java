package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * A PC sample carrying the sampled PC value.
 */
public class ITMRawPacketPCSample implements ITMRawSourcePacket {

    /**
     * The PC value emitted
     */
    public final int m_address;

    public ITMRawPacketPCSample(int address) {
        m_address = address;
    }

    @Override
    public String pretty() {
        // Always eight hex digits and read unsigned, e.g. -1 prints as 0xffffffff.
        return String.format("PC sample 0x%08x", m_address);
    }

    @Override
    public boolean isPCSample() {
        return true;
    }
}
