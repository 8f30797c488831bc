package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * A PC sample taken while the core was sleeping
 */
public class ITMRawPacketPCSleep implements ITMRawSourcePacket {

    @Override
    public String pretty() {
        return "PC sleep";
    }

    @Override
    public boolean isPCSample() {
        // Counts as a PC sample even though no address is carried.
        return true;
    }
}
