/*
 * Completion sink for streams without global timestamps. GTS packets are ignored, nothing is held,
 * and each completed source packet goes to the sink at once.
 */
package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedPacket;
import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedSourcePacket;
import com.belbelio.debug.trace.events.itm.packets.cooked.LocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp1;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawPacketGlobalTimestamp2;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Used when no global timestamps are expected: ignores GTS packets and passes every
 * ITM packet straight on without a GTS value.
 */
public class TrivialWaitingForGTS2Queue implements IWaitingForGTS2Queue
{

    public TrivialWaitingForGTS2Queue(Consumer<? super ITMCookedPacket> sink)
    {
        m_sink = sink;
    }

    @Override
    public void handleGTS2(ITMRawPacketGlobalTimestamp2 gts2)
    {

    }

    @Override
    public void handleGTS1(ITMRawPacketGlobalTimestamp1 gts1)
    {

    }

    @Override
    public void accept(ITMRawSourcePacket raw, Optional<SavedGTS1Fields> gts1, Optional<LocalTimestamp> lts)
    {
        // The gts1 argument is discarded, so the cooked packet never carries a global timestamp;
        // the local timestamp passes through unchanged.
        m_sink.accept(new ITMCookedSourcePacket(raw, Optional.empty(), lts));
    }

    @Override
    public void flush()
    {
    }

    @Override
    public Optional<Integer> getGTSLo()
    {
        // Always empty, so the slots build no GTS1 fields from tellGTS1.
        return Optional.empty();
    }


    private Consumer<? super ITMCookedPacket> m_sink;

}
