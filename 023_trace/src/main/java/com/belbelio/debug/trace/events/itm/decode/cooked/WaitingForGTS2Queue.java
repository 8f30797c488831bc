package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.cooked.GlobalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedPacket;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedSourcePacket;
import com.belbelio.debug.trace.events.itm.packets.cooked.LocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp1;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp2;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Accumulates partial GTS1 and GTS2 packets, and if you see enough of them, tags every
 * ITM packet coming through with the GTS value.
 * After a wrapping GTS1 packet, puts off returning packets until the next GTS2 packet.
 *
 */
public class WaitingForGTS2Queue implements IWaitingForGTS2Queue
{

    public WaitingForGTS2Queue(Consumer<? super ITMCookedPacket> sink)
    {
        m_sink = sink;
    }


    private static int calc_lo_bits(int prev, int ts25_0, int mask)
    {
        // Bits outside the mask keep their earlier value, e.g. prev 0x12345, mask 0xFF and new
        // bits 0x67 give 0x12367.
        return (prev & ~mask) | ts25_0;
    }

    private Optional<GlobalTimestamp> make_possible_global_timestamp(Optional<SavedGTS1Fields> gts1)
    {
        return gts1.flatMap(lo -> {
            // A GTS exists only when both the low bits and the upper bits are known. For example,
            // upper field 1 and low bits 5 give 0x4000005.
            return m_gts_hi.map(hi -> new GlobalTimestamp(hi | lo.m_gts_lo, lo.m_clk_ch));
        });
    }

    private void sendQueuedPacket(PacketWaitingForWrappedGTS2 packet)
    {
        m_sink.accept(packet.complete());
    }

    private void flushQueuedPackets()
    {
        // Held packets leave in arrival order and are then dropped from the queue.
        m_packets_waiting_for_wrapped_gts2.forEach(this::sendQueuedPacket);
        m_packets_waiting_for_wrapped_gts2.clear();
    }

    @Override
    public void handleGTS2(ITMRawPacketGlobalTimestamp2 gts2)
    {
        // Upper field 3 gives 0xC000000. The new value is set before flushing, so held packets are
        // built with it.
        m_gts_hi = Optional.of(gts2.m_ts63_26 << 26);
        m_waiting_for_wrapped_gts2 = false;
        flushQueuedPackets();
    }

    @Override
    public void handleGTS1(ITMRawPacketGlobalTimestamp1 gts1)
    {
        // A full mask replaces all the low bits; otherwise only the masked bits are updated.
        if (gts1.m_mask == 0x03FF_FFFF) {
            m_gts_lo = Optional.of(gts1.m_ts25_0);
        } else {
            m_gts_lo = m_gts_lo.map(x -> calc_lo_bits(x, gts1.m_ts25_0, gts1.m_mask));
        }
        // After a wrap the upper bits are stale, so they are dropped. Packets are held until the
        // next GTS2 packet.
        if (gts1.m_wrap) {
            m_waiting_for_wrapped_gts2 = true;
            m_gts_hi = Optional.empty();
        }
    }

    @Override
    public void accept(ITMRawSourcePacket raw, Optional<SavedGTS1Fields> gts1, Optional<LocalTimestamp> lts)
    {
        // Holding later packets too keeps output order the same as input order.
        if (m_waiting_for_wrapped_gts2) {
            m_packets_waiting_for_wrapped_gts2.add(new PacketWaitingForWrappedGTS2(raw, gts1, lts));
        } else {
            m_sink.accept(new ITMCookedSourcePacket(raw, make_possible_global_timestamp(gts1), lts));
        }
    }

    @Override
    public void flush()
    {
        // Held packets go out with whatever upper bits are current, possibly none. Clearing the
        // flag lets later packets pass straight through.
        flushQueuedPackets();
        m_waiting_for_wrapped_gts2 = false;
    }

    @Override
    public Optional<Integer> getGTSLo()
    {
        return m_gts_lo;
    }

    /**
     * A source packet held back after a wrapping GTS1 packet, while the upper GTS bits
     * are no longer valid.
     */
    private class PacketWaitingForWrappedGTS2
    {

        public PacketWaitingForWrappedGTS2(ITMRawSourcePacket raw,
                Optional<SavedGTS1Fields> gts1, Optional<LocalTimestamp> lts)
        {
            m_raw = raw;
            m_local_timestamp = lts;
            m_gts1 = gts1;
        }

        /**
         * Builds the cooked packet using the current upper GTS bits.
         */
        public ITMCookedSourcePacket complete()
        {
            // Uses the upper bits current at release time, not those current when the packet was
            // queued.
            return new ITMCookedSourcePacket(m_raw, make_possible_global_timestamp(m_gts1), m_local_timestamp);
        }

        private final ITMRawSourcePacket m_raw;
        private final Optional<LocalTimestamp> m_local_timestamp;
        private final Optional<SavedGTS1Fields> m_gts1;
    }

    private Consumer<? super ITMCookedPacket> m_sink;

    private Optional<Integer> m_gts_lo = Optional.empty();
    private Optional<Long> m_gts_hi = Optional.empty();
    @Nonnull private final Queue<PacketWaitingForWrappedGTS2> m_packets_waiting_for_wrapped_gts2 = new LinkedList<>();
    private boolean m_waiting_for_wrapped_gts2;
}
