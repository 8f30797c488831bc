/*
 * Data trace packet carrying a PC value for a comparator; it must be a Byte, Short or Integer or
 * details() throws.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

public class ITMRawPacketDataTracePCValue<T extends Number> extends ITMRawDataTracePacket {

    /**
     * The PC value emitted
     */
    public final T m_address;

    public ITMRawPacketDataTracePCValue(byte comparator, T address) {
        super(comparator);
        this.m_address = address;
    }

    @Override
    protected String details() {
        // An Integer 0x800 renders as "PC value 0x00000800".
        return String.format("PC value %s", ITMRawSourcePacket.prettyHex(m_address));
    }
}
