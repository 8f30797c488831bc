package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * You call {@link IWaitingForGTS2Queue#accept} to pass completed ITM packets to the next step in the
 * pipeline. What this thing does is handle partially-completed source packets.
 * Sometimes the timestamp packets come <i>after</i> the source packet. This has to distinguish
 * between a source packet with a following timestamp and one without, and also deal with the
 * streams that ignore the different timestamp types.
 */
interface IPartialSourcePacketSlot {
    /**
    * Should be called at the start of the trace.
    */
    void tellStart();
    /**
     * See if we get a GTS or Local Timstamp after this one. Feed ITMRawSourcePacket into
     * IWaitingForGTS2Queue::accept only when we have the other packet or when there is
     * no chance that we will ever have a second packet.
     */
    void tellSourcePacket(Optional<? extends ITMRawSourcePacket> source);
    /**
     * Tell me you got a GTS1 packet. Arguments are like {@link ITMRawPacketGlobalTimestamp1}
     */
    void tellGTS1(Optional<Integer> gts_lo, boolean clk_ch);
    /**
     * Tell me you got an LTS packet. Arguments are like {@link ITMRawPacketLocalTimestamp}
     */
    void tellLTS(int value, boolean timestamp_delayed, boolean packet_delayed);
    /**
     * Call when the trace stops.
     */
    void flush();
}
