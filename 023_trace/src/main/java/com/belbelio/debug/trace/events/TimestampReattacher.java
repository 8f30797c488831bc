package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.itm.packets.cooked.GlobalTimestamp;
import com.belbelio.debug.trace.events.itm.packets.cooked.LocalTimestamp;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * "Remembers" timestamp packets until the next data is come by.
 * 
 * Then, attach the timestamps to the next (output) row.
 */
public class TimestampReattacher implements Consumer<OptionallySourcedText> {

    public TimestampReattacher(final IRowNotify sink) {
        m_sink = sink;
    }

    /**
     * This only runs inside the map in collectLTS, so the sum survives until a row actually gets a
     * local timestamp.
     */
    private long collectAccumulatedLTS() {
        long res = m_accumulated_lts;
        m_accumulated_lts = 0;
        return res;
    }

    Optional<LocalTimestamp> collectLTS() {
        // The attached value is the current LTS plus all replaced ones. For example, tellLTS(5),
        // tellLTS(3), then a row gives 8.
        Optional<LocalTimestamp> lts = m_current_lts.map(x -> new LocalTimestamp(x.m_value + collectAccumulatedLTS(),
                x.m_timestamp_delayed, x.m_packet_delayed));
        m_current_lts = Optional.empty();
        return lts;
    }

    Optional<GlobalTimestamp> collectGTS() {
        Optional<GlobalTimestamp> gts = m_current_gts;
        m_current_gts = Optional.empty();
        return gts;
    }

    @Override
    public void accept(final OptionallySourcedText t) {
        // Each row consumes the pending timestamps, so a timestamp attaches to at most one row.
        // Later rows get empty ones.
        m_sink.tellRow(t.m_text, t.m_port.map(x -> x.toString()).orElse(""), t.m_comparator.map(x -> x.toString()).orElse(""), collectGTS().map(x -> x.m_value),
                collectLTS().map(x -> x.m_value));
    }

    /**
     * Tell the {@link TimestampReattacher} a local timestamp just showed up.
     * 
     * IMPORTANT: Must be called with timestamps in order of occurrence!
     * 
     * @param localTimestamp
     */
    public void tellLTS(final Optional<LocalTimestamp> localTimestamp) {
        // Telling an empty timestamp also moves the pending value into the sum.
        m_accumulated_lts += m_current_lts.map(x -> x.m_value).orElse((long) 0); // keep the value of the timestamp being replaced, it is added to the next one collected
        m_current_lts = localTimestamp;
    }

    public void tellGTS(final Optional<GlobalTimestamp> globalTimestamp) {
        // Replaces any pending global timestamp; an unconsumed earlier one is dropped.
        m_current_gts = globalTimestamp;
    }

    /**
     * The most recent local timestamp.
     */
    Optional<LocalTimestamp> m_current_lts = Optional.empty();

    /**
     * Sum of the local timestamps that were replaced before any data was emitted.
     * 
     * It is added to the next local timestamp attached to a row.
     */
    private long m_accumulated_lts = 0;

    /**
     * Most recent global timestamp.
     */
    private Optional<GlobalTimestamp> m_current_gts = Optional.empty();
    
    private final IRowNotify m_sink;
}
