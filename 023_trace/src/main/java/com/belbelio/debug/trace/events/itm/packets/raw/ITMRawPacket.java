package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Marker for ITM packets as decoded from the raw stream, before any
 * timestamp information is applied.
 */
public interface ITMRawPacket {
}
