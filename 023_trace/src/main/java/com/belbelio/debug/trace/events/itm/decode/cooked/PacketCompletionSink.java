package com.belbelio.debug.trace.events.itm.decode.cooked;

import com.belbelio.debug.trace.events.itm.packets.cooked.LocalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * Receives a source packet once its slot has settled which GTS1 fields and local timestamp belong
 * to it.
 */
interface PacketCompletionSink
{

    /**
     * Call this when the timestamps on the packet have been confirmed and you don't expect to see more
     * timestamp packet parts.
     * @param raw The source packet.
     * @param gts1 Confirmed GTS1 fields, if any were seen.
     * @param lts Confirmed LTS fields, if any were seen.
     */
    void accept(ITMRawSourcePacket raw, Optional<SavedGTS1Fields> gts1, Optional<LocalTimestamp> lts);


}
