/*
 * Data trace packet that signals only a comparator match and carries no value, so its details text
 * is fixed.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

public class ITMRawPacketDataTraceMatch extends ITMRawDataTracePacket {

    public ITMRawPacketDataTraceMatch(byte comparator) {
        super(comparator);
    }

    @Override
    protected String details() {
        return "match";
    }
}
