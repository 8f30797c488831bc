/*
 * Wraps a raw source packet with an optional global and local timestamp; getText() comes only from
 * the raw packet's pretty(), while toString() also appends whichever timestamps are present.
 */
package com.belbelio.debug.trace.events.itm.packets.cooked;

import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;

/**
 * A raw source packet together with its global and local timestamps, if any.
 */
public class ITMCookedSourcePacket implements ITMCookedPacket {

    public final ITMRawSourcePacket m_raw;
    public final Optional<GlobalTimestamp> m_global_timestamp;
    public final Optional<LocalTimestamp> m_local_timestamp;

    public ITMCookedSourcePacket(
            ITMRawSourcePacket raw, 
            Optional<GlobalTimestamp> global_timestamp, 
            Optional<LocalTimestamp> local_timestamp) {
        m_raw = raw;
        m_global_timestamp = global_timestamp;
        m_local_timestamp = local_timestamp;
    }

    @Override
    public String toString() {
        // Each absent timestamp adds an empty string, so a packet with only a global timestamp of
        // 1234 renders as its text followed by " gts 1234".
        return String.format("%s%s%s",
                getText(),
                globalTimestamp().map(x -> String.format(" gts %s", Long.toString(x))).orElse(""),
                localTimestamp().map(x -> String.format(" lts %s", Long.toString(x))).orElse(""));
    }

    @Override
    public String getText() {
        return m_raw.pretty();
    }

    @Override
    public Optional<Long> globalTimestamp() {
        // Only the value is exposed here; the clock change flag stays in m_global_timestamp and is
        // not reported.
        return m_global_timestamp.map(x -> x.m_value);
    }

    public Optional<Long> localTimestamp() {
        return m_local_timestamp.map(x -> x.m_value);
    }
}
