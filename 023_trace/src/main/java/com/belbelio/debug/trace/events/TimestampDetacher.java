package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.itm.packets.cooked.ITMCookedSourcePacket;
import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

/**
 * Destructures a stream of {@link ITMCookedSourcePacket} into {@link ITMRawSourcePacket},
 * feeding the timestamp packets included in the former into a {@link TimestampReattacher}.
 */
public class TimestampDetacher extends AbstractPipe<ITMCookedSourcePacket, ITMRawSourcePacket> {

	public TimestampDetacher(final Pipe<? super ITMRawSourcePacket> sink, final TimestampReattacher reattach) {
		super(sink);
		m_reattach = reattach; 
	}

	@Override
	protected void processStart() {
		// do nothing
	}

	@Override
	protected void processItem(final ITMCookedSourcePacket t) {
		// Timestamps are handed over before the raw packet is forwarded. tellLTS expects them in
		// order of occurrence.
		m_reattach.tellLTS(t.m_local_timestamp);
		m_reattach.tellGTS(t.m_global_timestamp);
		m_sink.accept(t.m_raw);
	}
	
	@Override
	protected void processEnd() {
		// do nothing
	}

	private final TimestampReattacher m_reattach;
}
