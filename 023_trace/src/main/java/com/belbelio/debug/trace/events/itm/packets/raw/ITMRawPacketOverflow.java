package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Overflow packet. Represents packet loss in the ITM stream
 */
public class ITMRawPacketOverflow implements ITMRawPacket {
}
