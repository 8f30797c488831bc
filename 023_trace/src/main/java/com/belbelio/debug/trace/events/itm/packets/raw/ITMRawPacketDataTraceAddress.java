/*
 * Data trace packet carrying a data address for a comparator; details() renders it as hex sized to
 * its type, which must be Byte, Short or Integer.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

public class ITMRawPacketDataTraceAddress<T extends Number> extends ITMRawDataTracePacket {

    /**
     * The data address emitted
     */
    public final T m_address;

    public ITMRawPacketDataTraceAddress(byte comparator, T address) {
        super(comparator);
        this.m_address = address;
    }

    @Override
    protected String details() {
        return String.format("Data address %s", ITMRawSourcePacket.prettyHex(m_address));
    }
}
