package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Synchronization packet
 */
public class ITMRawPacketSync implements ITMRawPacket {
}
