package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * A PC sample for which the PC value was prohibited
 */
public class ITMRawPacketPCSampleProhibited implements ITMRawSourcePacket {

    @Override
    public String pretty() {
        return "PC sample prohibited";
    }

    @Override
    public boolean isPCSample() {
        // Counts as a PC sample even though no address is carried.
        return true;
    }

}
