/*
 * Holds one source packet until a local timestamp packet completes it with the summed LTS value. A
 * new source packet, a GTS1 packet or a flush sends the held packet with no timestamp. LTS values
 * that arrive while nothing is pending are added to the sum, which goes back to zero after each
 * attach.
 */
package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.cooked.LocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * This is where you keep a partial source packet for a while, in case another packet comes in next
 * which modifies the packet in hand.
 */
class PartialSourcePacketSlotWithLTSOnly implements IPartialSourcePacketSlot
{
    public PartialSourcePacketSlotWithLTSOnly(PacketCompletionSink sink)
    {
        m_sink = sink;
    }

    public void tellStart()
    {
        m_accumulated_lts = Optional.of(0L);
    }

    public void tellSourcePacket(Optional<? extends ITMRawSourcePacket> source)
    {
        evict();
        m_raw = source;
    }

    public void tellGTS1(Optional<Integer> gts_lo, boolean clk_ch)
    {
        // GTS values are dropped here; a GTS1 only ends the wait of the pending packet.
        evict();
    }

    private void evict()
    {
        m_raw.ifPresent(x -> evictIt(x, Optional.empty()));
    }

    private void evictIt(ITMRawSourcePacket packet, Optional<LocalTimestamp> lts)
    {
        m_sink.accept(packet, Optional.empty(), lts);
        m_raw = Optional.empty();
    }

    public void flush()
    {
        evict();
    }

    public void tellLTS(int value, boolean timestamp_delayed, boolean packet_delayed)
    {
        m_accumulated_lts = m_accumulated_lts.map(x -> x + value);
        // Example: LTS 5 arrives with nothing pending, then a source packet, then LTS 7. The
        // packet gets 12 and the sum returns to 0.
        if (m_raw.isPresent()) {
            // An LTS packet completes the pending source packet.
            evictIt(m_raw.get(), collectLTS(timestamp_delayed, packet_delayed));
        }
    }

    private Optional<LocalTimestamp> collectLTS(boolean timestamp_delayed, boolean packet_delayed)
    {
        // A sum of 0 yields no local timestamp.
        final Optional<LocalTimestamp> result = m_accumulated_lts.filter(val -> val != 0).map(x -> new LocalTimestamp(x, timestamp_delayed, packet_delayed));
        m_accumulated_lts = Optional.of(0L);
        return result;
    }

    private final PacketCompletionSink m_sink;

    private Optional<? extends ITMRawSourcePacket> m_raw = Optional.empty();
    /**
     * Empty until tellStart, and map on empty never adds.
     */
    private Optional<Long> m_accumulated_lts = Optional.empty();


}
