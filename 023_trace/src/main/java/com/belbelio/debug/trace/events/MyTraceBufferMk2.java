/*
 * Simulates a trace buffer that grows over time, serving reads from a file treated as a circular
 * buffer. While at least one listener is subscribed, a single-thread scheduler advances the valid
 * window by a fixed increment each interval, keeps it at most size bytes long, and notifies every
 * listener. Reads are checked against that window under the object's lock, then mapped into the
 * file by taking the offset modulo its length.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.DTSLException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MyTraceBufferMk2 implements ITraceStore {
	public MyTraceBufferMk2(int atbID, String fileName, long interval, TimeUnit timeUnit, long increment, long size) {
		m_atb_id = atbID;
		m_file_name = fileName;

		m_interval = interval;
		m_time_unit = timeUnit;
		m_increment = increment;
		m_size = size;
	}

	@Override
	public void read(int atbID, long offset, byte[] buffer) throws DTSLException, TraceOutOfRangeException {
		assert (atbID == m_atb_id);
		checkRead(offset, buffer);
		doRead(offset, buffer);
	}

	private void doRead(long offset, byte[] buffer) throws DTSLException {
		try {
			// Example: file length 100, offset 290, 30 bytes gives position 90, so 10 bytes come
			// from the end of the file and the remaining 20 from its start.
			long modBuffRead = offset % m_raf.length();
			m_raf.seek(modBuffRead);
			if ((modBuffRead + buffer.length) <= m_raf.length()) {
				m_raf.readFully(buffer);
			} else {
				int firstBit = (int) (m_raf.length() - modBuffRead);
				int rest = (int) ((modBuffRead + buffer.length) % m_raf.length());

				m_raf.readFully(buffer, 0, firstBit);
				m_raf.seek(0);
				m_raf.readFully(buffer, firstBit, rest);
			}
		} catch (IOException e) {
			throw new DTSLException("Read failed");
		}
	}

	private synchronized void checkRead(long offset, byte[] buffer) throws TraceOutOfRangeException {
		// Both bounds are moved by the timer thread, which is why this check is synchronized.
		if ((offset < m_begin) || (m_end < offset + buffer.length)) {
			throw new TraceOutOfRangeException();
		}
	}

	@Override
	public synchronized void subscribe(int atbID, IStreamingTraceStoreListener o) {
		assert (atbID == m_atb_id);
		boolean needToStart = m_observers.isEmpty();
		m_observers.add(o);
		// Only the first subscriber opens the file and starts the timer.
		if (needToStart) {
			try {
				start();
			} catch (FileNotFoundException e) {
				// Dropping the listener leaves the set empty, so the next subscribe tries to start
				// again.
				m_observers.remove(o);
			}
		}
	}

	@Override
	public synchronized void unsubscribe(int atbID, IStreamingTraceStoreListener o) {
		assert (atbID == m_atb_id);
		if (m_observers.remove(o) && m_observers.isEmpty()) {
			stop();
		}
	}

	private synchronized void tellObservers(long minOffset, long maxOffset) {
		for (IStreamingTraceStoreListener o : m_observers) {
			o.notify(m_atb_id, minOffset, maxOffset);
		}
	}

	private synchronized void update() {
		m_end += m_increment;
		// Example: increment 10 and size 50 give a window from 20 to 70 after the seventh tick.
		m_begin = Math.max(m_end - m_size, 0);
		tellObservers(m_begin, m_end);
	}

	private void start() throws FileNotFoundException {
		m_raf = new RandomAccessFile(m_file_name, "r");

		m_exec = Executors.newScheduledThreadPool(1);

		// The first update comes one full interval after start.
		m_exec.scheduleAtFixedRate(this::update, m_interval, m_interval, m_time_unit);
	}

	private void stop() {
		m_exec.shutdown();
		// Cleared so the next start creates fresh ones; begin and end are kept, so the window
		// continues from where it stopped.
		m_exec = null;
		try {
			m_raf.close();
		} catch (IOException e) {
		}
		m_raf = null;
	}

	private final int m_atb_id;
	private final String m_file_name;
	private final long m_interval;
	private final TimeUnit m_time_unit;
	private final long m_increment;
	private final long m_size;

	private long m_begin = 0;
	private long m_end = 0;
	private final Set<IStreamingTraceStoreListener> m_observers = new HashSet<>();
	private RandomAccessFile m_raf;
	private ScheduledExecutorService m_exec;
}
