/*
 * Wraps each told row in an IEventViewable and hands it to the sink, stamped with a buffer
 * position. Positions arrive through tellApproximateBufferPosition. Each row built takes the
 * position saved by the row before it and saves the latest reported one, so a row carries the
 * report made before the previous row.
 */
package com.belbelio.debug.trace.events;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Builds output rows from a {@link IRowNotify} interface, and writes them to a given sink.
 */
public class RowBuilder implements IBufferPositionClient, IRowNotify {

	public RowBuilder(final Consumer<IEventViewable> sink) {
		m_sink = sink;
	}

	@Override
	public void tellApproximateBufferPosition(final long buffer_pos) {
		m_current_approx_buffer_pos = buffer_pos;
	}
	
	/** 
	 * @return approximate position of the start of the current packet in the buffer (in bytes).
	 */
	long collectBufferPos() {
		// Example: after a report of 100, the first row gets 0 and 100 is saved. After a report of
		// 250, the next row gets 100.
		long res = m_starting_approx_buffer_pos;
		m_starting_approx_buffer_pos = m_current_approx_buffer_pos;
		return res;
	}
    
	@Override
	public void tellRow(final String text) {
		tellRow(text, "", "", Optional.empty(), Optional.empty());
	}

	@Override
	public void tellRow(String text, String port, String comparator,
		Optional<Long> globalTimestamp, Optional<Long> localTimestamp) {
		m_sink.accept(new IEventViewable() {
			@Override
			public String getPort() {
				return port;
			}

			@Override
			public String getComparator() {
				return comparator;
			}

			@Override
			public String getText() {
				return text;
			}

			@Override
			public long getApproximateBufferPosition() {
				return m_approx_buffer_pos;
			}

			@Override
			public Optional<Long> globalTimestamp() {
				return globalTimestamp;
			}

			@Override
			public Optional<Long> localTimestamp() {
				return localTimestamp;
			}
			
			// Set once when the row object is created, so the getter stays fixed and
			// collectBufferPos runs once per row.
			private final long m_approx_buffer_pos = collectBufferPos();
		});
	}
	
	private Consumer<IEventViewable> m_sink;
	
	private long m_starting_approx_buffer_pos = 0;
	
    private long m_current_approx_buffer_pos = 0;
}
