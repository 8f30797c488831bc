/*
 * Passes each present source packet to the completion sink at once with no timestamps. Nothing is
 * ever held, so the start, flush and timestamp calls have nothing to do.
 */
package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * Used when no timestamps are expected: source packets are passed on straight away.
 */
class PartialSourcePacketSlotWithNoTimestamps implements IPartialSourcePacketSlot
{
    public PartialSourcePacketSlotWithNoTimestamps(PacketCompletionSink sink)
    {
        m_sink = sink;
    }

    public void tellStart()
    {
    }

    public void tellSourcePacket(Optional<? extends ITMRawSourcePacket> source)
    {
        // An empty source, such as a SWIT seen before any port page, is dropped.
        source.ifPresent(x -> m_sink.accept(x, Optional.empty(), Optional.empty()));
    }

    public void tellGTS1(Optional<Integer> gts_lo, boolean clk_ch)
    {
    }

    public void flush()
    {
    }

    public void tellLTS(int value, boolean timestamp_delayed, boolean packet_delayed)
    {
    }

    private final PacketCompletionSink m_sink;


}
