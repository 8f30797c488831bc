package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Stimulus port page
 */
public class ITMRawPacketStimulusPortPage implements ITMRawPacket {

    /**
     * The stimulus port page number
     */
    public final byte m_page;

    /**
     * The page byte is stored as given, with no range check.
     */
    public ITMRawPacketStimulusPortPage(byte page) {
        this.m_page = page;
    }
}
