/*
 * Data trace packet carrying a value written, reported for a comparator.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

public class ITMRawPacketDataTraceDataValueWrite<T extends Number> extends ITMRawDataTracePacket {

    /**
     * The data value written
     */
    public final T m_value;

    public ITMRawPacketDataTraceDataValueWrite(byte comparator, T value) {
        super(comparator);
        this.m_value = value;
    }

    @Override
    protected String details() {
        // A Byte 5 renders as "Write Byte value: 0x05"; any type other than Byte, Short or Integer
        // makes both helpers throw.
        return String.format("Write %s value: %s", ITMRawSourcePacket.typeName(m_value),
                ITMRawSourcePacket.prettyHex(m_value));
    }
}
