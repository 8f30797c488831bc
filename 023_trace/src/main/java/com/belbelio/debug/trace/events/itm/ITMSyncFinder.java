package com.belbelio.debug.trace.events.itm;

import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.trace.events.bytes.TraceByteIterator;

/**
 * The purpose of this class is to search about somewhere in the TPIU buffer in order to find ITM sync packets (i.e. 0x00 repeated 5 times then 0x80)
 * The algorithm is to position the TraceIterator at the beginning of the ITM packet, i.e. before sequence 00-00-00-00-00-80 but do not extract the 0x80 off the iterator
 */

public abstract class ITMSyncFinder {
	/**
	 * Progress monitors are updated each time this many bytes have been examined.
	 */
	private static double PROGRESS_CHECK_INTERVAL = 65536; // i.e. 2^16
	
	/// <returns>
	/// <code>true</code> if a sync+leader starts here 
	/// or <code>false</code> if end of input reached.
	public static boolean findForward(TraceByteIterator iter) throws DTSLException, TraceDecodeBufferException {
		int zeroes = 0;
		while (iter.hasNext()) {
			switch (iter.next()) {
			case 0x00:
				++zeroes;
				break;
			// Stepping back six bytes leaves the iterator on the fifth zero before the 0x80, so a
			// longer run of zeroes is entered part way through.
			case (byte) 0x80:
				if (zeroes >= 5) {
					// skip back six bytes
					for (int i=0; i<6; ++i)
						iter.previous();
					return true;
				}
				//$FALL-THROUGH$
			default:
				// A 0x80 after fewer than five zeroes breaks the run just as any other byte does.
				zeroes = 0;
				break;
			}
		}
		return false;
	}
	
	/// <returns>
	/// <code>true</code> if a sync packet (and leader) starts here.
	/// or <code>false</code> if start of input reached.
	/// @throws OperationCancelledException if the monitor is cancelled
	/// <p>
	/// On exit from true case the iterator points at the first 0x00
	/// otherwise state is unspecified
	public static boolean findBackward(TraceByteIterator iter, final IUpdatableProgressMonitor monitor) throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
		final IUpdatableProgressMonitor subMonitor = monitor.newSubMonitor(100);
		final WorkCounter workCounter = new WorkCounter(iter.approxBufferPosition(), 100);
		boolean got_0x80 = false;
		int zeroes = 0;
		long distance = 0;
		while (iter.hasPrevious()) {
			switch (iter.previous()) {
			case (byte) 0x80:
				got_0x80 = true;
				zeroes = 0;
				break;
			// Scanning backwards, zeroes count only once a 0x80 has been seen. On the fifth zero
			// the iterator rests on it, and any earlier zeroes are left unread.
			case 0x00:
				if (got_0x80) {
					++zeroes;
					if (zeroes == 5) {
						workCounter.notifyWorkRemaining(subMonitor, 0);
						subMonitor.done(); monitor.done();
						return true;
					}
				}
				break;
			default:
				got_0x80 = false;
				zeroes = 0;
				break;
			}
			// Progress is sent on the first byte and every 65536 bytes after that. Remaining work
			// is the buffer position, which falls towards zero.
			if (distance++ % PROGRESS_CHECK_INTERVAL == 0) {
				workCounter.notifyWorkRemaining(subMonitor, iter.approxBufferPosition());
			}
		}
		
		workCounter.notifyWorkRemaining(subMonitor, 0);
		subMonitor.done(); monitor.done();
		return false;
	}
}
