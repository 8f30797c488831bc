/*
 * Filters decoded ITM source packets by kind and passes the rest on to a text sink. Four show
 * flags, fixed at construction, decide each packet. An accepted packet becomes an
 * OptionallySourcedText with no port, carrying the packet's comparator and its pretty text.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.itm.packets.raw.ITMRawSourcePacket;

import java.util.Optional;
import java.util.function.Consumer;

public class DWTFilter implements Consumer<ITMRawSourcePacket> {

	private final Consumer<OptionallySourcedText> m_sink;

	public DWTFilter(Consumer<OptionallySourcedText> sink,
			boolean showEventCounterWrap, boolean showExceptionTrace,
			boolean showPCSamples, boolean showDataTrace) {
		m_sink = sink;
		mShowEventCounterWrap = showEventCounterWrap;
		mShowExceptionTrace = showExceptionTrace;
		mShowPCSamples = showPCSamples;
		mShowDataTrace = showDataTrace;
	}

	/**
	 * The kinds are checked in a fixed order and the first match's flag is returned, so a packet
	 * that answers true to two checks obeys only the earlier one.
	 */
	private boolean allowed(ITMRawSourcePacket packet) {
		if (packet.isEventCounterWrap()) {
			return mShowEventCounterWrap;
		} else if (packet.isExceptionTrace()) {
			return mShowExceptionTrace;
		} else if (packet.isPCSample()) {
			return mShowPCSamples;
		} else if (packet.isDataTrace()) {
			return mShowDataTrace;
		} else {
			// Any other packet kind passes unfiltered.
			return true;
		}
	}

	@Override
	public void accept(ITMRawSourcePacket packet) {
		if (allowed(packet)) {
			m_sink.accept(new OptionallySourcedText(Optional.empty(), packet
					.getComparator(), packet.pretty()));
		}
	}

	private final boolean mShowEventCounterWrap;

	private final boolean mShowExceptionTrace;

	private final boolean mShowPCSamples;

	private final boolean mShowDataTrace;

}
