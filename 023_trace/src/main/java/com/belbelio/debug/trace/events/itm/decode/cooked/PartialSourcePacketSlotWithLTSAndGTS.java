package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.cooked.LocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * This is where you keep a partial source packet for a while, in case another packet comes in next
 * which modifies the packet in hand.
 */
class PartialSourcePacketSlotWithLTSAndGTS implements IPartialSourcePacketSlot
{

    public PartialSourcePacketSlotWithLTSAndGTS(PacketCompletionSink sink)
    {
        m_sink = sink;
    }

    public void tellStart()
    {
        // Until tellStart, the accumulator stays empty and no LTS is ever attached.
        m_accumulated_lts = Optional.of(0L);
    }

    public void tellSourcePacket(Optional<? extends ITMRawSourcePacket> source)
    {
        evict(Optional.empty());
        m_raw = source;
    }

    public void tellGTS1(Optional<Integer> gts_lo, boolean clk_ch)
    {
        // Completes the pending packet with its LTS, if one was attached.
        evict(gts_lo.map(x -> new SavedGTS1Fields(x, clk_ch)));
    }

    private void evict(Optional<SavedGTS1Fields> gts1)
    {
        m_raw.ifPresent(x -> m_sink.accept(x, gts1, m_local_timestamp));
        reset();
    }

    public void flush()
    {
        evict(Optional.empty());
    }

    public void tellLTS(int value, boolean timestamp_delayed, boolean packet_delayed)
    {
        // Values add up across LTS packets, even with no source packet pending, e.g. 10 and 5
        // before a source packet and 3 after it give 18.
        m_accumulated_lts = m_accumulated_lts.map(x -> x + value);
        // This second LTS value stays in the accumulator for the next packet.
        if (m_seen_lts) {
            // A second LTS packet means it's time to fire.
            evict(Optional.empty());
        } else if (m_raw.isPresent()) {
            // Make sure the source packet is there before you try saving LTS
            m_seen_lts = true;
            m_local_timestamp = collectLTS(timestamp_delayed, packet_delayed);
        } else {
            // No source packet pending? Then we have nothing to stick the timestamp on.
            // But you keep the Accumulated LTS around.
        }
    }

    private Optional<LocalTimestamp> collectLTS(boolean timestamp_delayed, boolean packet_delayed)
    {
        // A zero total attaches no LTS. The accumulator restarts at 0 after each collection.
        final Optional<LocalTimestamp> result = m_accumulated_lts.filter(val -> val != 0).map(x -> new LocalTimestamp(x, timestamp_delayed, packet_delayed));
        m_accumulated_lts = Optional.of(0L);
        return result;
    }


    private final PacketCompletionSink m_sink;

    private Optional<? extends ITMRawSourcePacket> m_raw = Optional.empty();
    private boolean m_seen_lts;
    private Optional<LocalTimestamp> m_local_timestamp = Optional.empty();
    private Optional<Long> m_accumulated_lts = Optional.empty();

    private void reset()
    {
        // The accumulated LTS is left alone, so time keeps adding up between packets.
        m_seen_lts = false;
        m_raw = Optional.empty();
        m_local_timestamp = Optional.empty();
    }


}
