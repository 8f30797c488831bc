/*
 * Turns a stream of raw ITM packets into cooked packets, attaching local and global timestamps to
 * source packets. The constructor picks a slot and a GTS queue to match the timestamp kinds the
 * stream carries. The slot holds the latest source packet until a following timestamp packet or
 * another event completes it, then hands it to the queue, which builds the cooked packet and sends
 * it to the sink. Sync and stimulus port page packets only update the page used to widen SWIT port
 * numbers. processStart must run before any item, or the LTS slots never sum local timestamps.
 */
package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.AbstractPipe;
import com.belbelio.debug.trace.events.Pipe;
import com.belbelio.debug.trace.events.itm.decode.raw.ITMRawPacketPipe;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedPacket;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedPacketOverflow;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedPacketUnknown;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacket;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp1;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp2;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketLocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketOverflow;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSWIT;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketStimulusPortPage;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketSync;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketUnknown;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A node in the pipeline that goes from ITMRawPacket to ITMCookedPacket .
 * The real eye-opener is that a source packet
 * and a Local Timestamp or GTS packet can come in either order.
 * So you don't know how to deal with the source packet until you see if a
 * Local Timestamp or GTS packet comes after it.
 * @see IPartialSourcePacketSlot
 */
public class ITMCookedPacketPipe extends AbstractPipe<ITMRawPacket, ITMCookedPacket>
{

    /**
     * The queue is the slot's completion sink, so both share one GTS state and the queue alone
     * writes source packets to the sink.
     */
    public ITMCookedPacketPipe(boolean hasLocalTimestamps, boolean hasGlobalTimestamps, Pipe<? super ITMCookedPacket> sink)
    {
        super(sink);
        // With global timestamps the queue can hold packets back after a wrapping GTS1; without
        // them the trivial queue passes everything straight on.
        if (hasGlobalTimestamps) {
            m_waiting_for_gts2_queue = new WaitingForGTS2Queue(sink);
            if (hasLocalTimestamps) {
                m_current_packet = new PartialSourcePacketSlotWithLTSAndGTS(m_waiting_for_gts2_queue);
            } else {
                m_current_packet = new PartialSourcePacketSlotWithGTSOnly(m_waiting_for_gts2_queue);
            }
        } else {
            m_waiting_for_gts2_queue = new TrivialWaitingForGTS2Queue(sink);
            if (hasLocalTimestamps) {
                m_current_packet = new PartialSourcePacketSlotWithLTSOnly(m_waiting_for_gts2_queue);
            } else {
                m_current_packet = new PartialSourcePacketSlotWithNoTimestamps(m_waiting_for_gts2_queue);
            }
        }
    }

    @Override
    protected void processStart()
    {
        // For the LTS slots this starts the local timestamp sum at zero; without it their sum
        // stays empty and no local timestamp is ever attached.
        m_current_packet.tellStart();
    }

    @Override
    protected void processItem(ITMRawPacket raw)
    {
        if (raw instanceof ITMRawPacketSync) {
            // Sync resets the page to 0, so later SWIT ports keep their own value: page 0 shifted
            // left 5 adds nothing.
            m_port_page = Optional.of((byte)0);
        } else if (raw instanceof ITMRawPacketStimulusPortPage) {
            ITMRawPacketStimulusPortPage page = (ITMRawPacketStimulusPortPage)raw;
            m_port_page = Optional.of(page.m_page);
        } else if (raw instanceof ITMRawPacketGlobalTimestamp1) {
            ITMRawPacketGlobalTimestamp1 gts1 = (ITMRawPacketGlobalTimestamp1)raw;
            handleGTS1(gts1);
        } else if (raw instanceof ITMRawPacketGlobalTimestamp2) {
            ITMRawPacketGlobalTimestamp2 gts2 = (ITMRawPacketGlobalTimestamp2)raw;
            handleGTS2(gts2);
        } else if (raw instanceof ITMRawPacketLocalTimestamp) {
            ITMRawPacketLocalTimestamp lts = (ITMRawPacketLocalTimestamp)raw;
            handleLocalTimestamp(lts);
        } else if (raw instanceof ITMRawPacketUnknown) {
            // Flushing first sends any held source packets ahead of the unknown packet, so output
            // order follows input order.
            flush();
            m_sink.accept((new ITMCookedPacketUnknown(((ITMRawPacketUnknown)raw).m_length)));
        } else if (raw instanceof ITMRawPacketOverflow) {
            flush();
            m_sink.accept(new ITMCookedPacketOverflow());
        } else if (raw instanceof ITMRawPacketSWIT<?>) {
            final ITMRawPacketSWIT<?> swit = (ITMRawPacketSWIT<?>)raw;
            // Before any sync or page packet the page is empty, so the slot gets an empty source.
            // It still releases its pending packet but keeps nothing, so that SWIT is dropped.
            m_current_packet.tellSourcePacket(m_port_page.map(p -> extendSWIT(swit, p)));
        } else if (raw instanceof ITMRawSourcePacket) {
            // Other source packets keep their port as received.
            m_current_packet.tellSourcePacket(Optional.of((ITMRawSourcePacket)raw));
        }
    }

    @Override
    protected void processEnd()
    {
        // Sends any packets still held in the slot or the queue.
        flush();
    }


    /**
     * Page goes in the bits above the 5-bit port. For example, page 2 and port 3 give (2 << 5) | 3
     * = 67; the byte cast keeps only the low 8 bits of the result.
     */
    private static byte extendedPort(byte page, byte port)
    {
        return (byte)((ITMRawPacketPipe.ubyte(page) << 5) | ITMRawPacketPipe.ubyte(port));
    }


    /**
     * Builds a new SWIT packet with the widened port and the same payload.
     */
    private static <Payload extends Number>ITMRawPacketSWIT<Payload> extendSWIT(ITMRawPacketSWIT<Payload> raw, byte port_page)
    {
        final byte full_port = extendedPort(port_page, raw.m_port);
        return new ITMRawPacketSWIT<Payload>(full_port, raw.m_payload);
    }

    private void handleLocalTimestamp(ITMRawPacketLocalTimestamp lts)
    {
        m_current_packet.tellLTS(lts.m_value, lts.m_timestamp_delayed, lts.m_packet_delayed);
    }

    private void handleGTS2(ITMRawPacketGlobalTimestamp2 gts2)
    {
        // The queue goes first so it sets the new upper bits and releases packets held since a
        // wrap. The slot's pending packet then follows them, keeping their order.
        m_waiting_for_gts2_queue.handleGTS2(gts2);
        m_current_packet.flush();
    }

    private void handleGTS1(ITMRawPacketGlobalTimestamp1 gts1)
    {
        // The queue updates its low bits first, so getGTSLo returns the merged value that the slot
        // attaches to its pending packet.
        m_waiting_for_gts2_queue.handleGTS1(gts1);
        m_current_packet.tellGTS1(m_waiting_for_gts2_queue.getGTSLo(), gts1.m_clk_ch);
    }

    private void flush()
    {
        // Queue before slot: this releases the held packets and clears the wrap wait, so the
        // slot's packet then goes out directly after them.
        m_waiting_for_gts2_queue.flush();
        m_current_packet.flush();
    }

    /**
     * Empty until the first sync or page packet.
     */
    private Optional<Byte> m_port_page = Optional.empty();

    @Nonnull private final IWaitingForGTS2Queue m_waiting_for_gts2_queue;
    /**
     * Holds at most one pending source packet and decides when it is complete.
     */
    private final IPartialSourcePacketSlot m_current_packet;
}
