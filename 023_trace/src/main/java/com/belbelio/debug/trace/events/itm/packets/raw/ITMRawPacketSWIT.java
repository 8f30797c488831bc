package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Software Instrumentation Trace
 */
public class ITMRawPacketSWIT<T extends Number> implements ITMRawSourcePacket {

    /**
     * The number of the port transmitting this packet
     */
    public final byte m_port;

    /**
     * The payload: a byte, halfword or word
     */
    public final T m_payload;

    public ITMRawPacketSWIT(byte port, T payload) {
        m_port = port;
        m_payload = payload;
    }

    @Override
    public String pretty() {
        // The port prints as signed decimal, and the payload width follows T. For example, port 1
        // with Short 0x12 gives "Port 1 Halfword SWIT: 0x0012".
        return String.format("Port %d %s SWIT: %s", m_port, ITMRawSourcePacket.typeName(m_payload),
                ITMRawSourcePacket.prettyHex(m_payload));
    }
}
