package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp1;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp2;

import java.util.Optional;

/**
 * Sometimes a packet has to wait for part of a GTS packet, and sometimes it doesn't.
 * This interface abstracts the difference.
 */
public interface IWaitingForGTS2Queue extends PacketCompletionSink
{
    void handleGTS2(ITMRawPacketGlobalTimestamp2 gts2);

    void handleGTS1(ITMRawPacketGlobalTimestamp1 gts1);

    void flush();

    /**
     * Low GTS bits assembled so far from GTS1 packets, or empty if not yet known.
     */
    Optional<Integer> getGTSLo();
}
