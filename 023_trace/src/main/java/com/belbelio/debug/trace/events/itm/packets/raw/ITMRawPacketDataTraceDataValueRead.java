/*
 * Data trace packet carrying a value read, reported for a comparator.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

public class ITMRawPacketDataTraceDataValueRead<T extends Number> extends ITMRawDataTracePacket {

    /**
     * The data value read
     */
    public final T m_value;

    public ITMRawPacketDataTraceDataValueRead(byte comparator, T value) {
        super(comparator);
        this.m_value = value;
    }

    @Override
    protected String details() {
        // A Short 0x12 renders as "Read Halfword value: 0x0012"; any type other than Byte, Short
        // or Integer makes both helpers throw.
        return String.format("Read %s value: %s", ITMRawSourcePacket.typeName(m_value),
                ITMRawSourcePacket.prettyHex(m_value));
    }
}
