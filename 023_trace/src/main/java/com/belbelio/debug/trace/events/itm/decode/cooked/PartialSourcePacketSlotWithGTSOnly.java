package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * This is where you keep a partial source packet for a while, in case another packet comes in next
 * which modifies the packet in hand.
 */
class PartialSourcePacketSlotWithGTSOnly implements IPartialSourcePacketSlot
{

    public PartialSourcePacketSlotWithGTSOnly(PacketCompletionSink sink)
    {
        m_sink = sink;
    }

    public void tellStart()
    {
    }

    public void tellSourcePacket(Optional<? extends ITMRawSourcePacket> source)
    {
        // A packet followed by another source packet goes out with no GTS.
        evict(Optional.empty());
        m_raw = source;
    }

    public void tellGTS1(Optional<Integer> gts_lo, boolean clk_ch)
    {
        // A GTS1 that arrives while no low bits are known yet completes the pending packet without
        // a GTS.
        evict(gts_lo.map(x -> new SavedGTS1Fields(x, clk_ch)));
    }

    private void evict(Optional<SavedGTS1Fields> gts1)
    {
        m_raw.ifPresent(x -> m_sink.accept(x, gts1, Optional.empty()));
        reset();
    }

    public void flush()
    {
        evict(Optional.empty());
    }

    /**
     * An LTS neither attaches nor completes anything here, so the pending packet keeps waiting.
     */
    public void tellLTS(int value, boolean timestamp_delayed, boolean packet_delayed)
    {
        // do nothing
    }

    private final PacketCompletionSink m_sink;

    private Optional<? extends ITMRawSourcePacket> m_raw = Optional.empty();

    private void reset()
    {
        m_raw = Optional.empty();
    }


}
