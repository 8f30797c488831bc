/*
 * Records which core event counters wrapped, one flag per counter, and renders the set flags as a
 * list; isEventCounterWrap() marks it as this kind of source packet.
 */
package com.belbelio.debug.trace.events.itm.packets.raw;

import java.util.ArrayList;
import java.util.List;

/**
 * Core event counters notification
 */
public class ITMRawPacketEventCounter implements ITMRawSourcePacket {

    /** CPI counter wrapped */
    public final boolean m_cpi;

    /** exception counter wrapped */
    public final boolean m_exc;

    /** sleep counter wrapped */
    public final boolean m_sleep;

    /** LSU counter wrapped */
    public final boolean m_lsu;

    /** fold counter wrapped */
    public final boolean m_fold;

    /** cycle counter wrapped */
    public final boolean m_cyc;

    public ITMRawPacketEventCounter(boolean cpi, boolean exc, boolean sleep, boolean lsu, boolean fold, boolean cyc) {
        m_cpi = cpi;
        m_exc = exc;
        m_sleep = sleep;
        m_lsu = lsu;
        m_fold = fold;
        m_cyc = cyc;
    }

    @Override
    public String pretty() {
        // Set flags are listed in a fixed order and joined by "|": cpi and cyc give "Event
        // counters: CPI|Cyc", sleep alone gives "Event counter: Sleep", and no flags give "Event
        // counters: " because only a count of one takes the singular.
        List<String> cs = new ArrayList<>();

        if (m_cpi) cs.add("CPI");
        if (m_exc) cs.add("Exc");
        if (m_sleep) cs.add("Sleep");
        if (m_lsu) cs.add("LSU");
        if (m_fold) cs.add("Fold");
        if (m_cyc) cs.add("Cyc");

        return String.format("%s: %s",
                cs.size() == 1 ? "Event counter" : "Event counters",
                String.join("|", cs));
    }

    @Override
    public boolean isEventCounterWrap() {
        return true;
    }
}
