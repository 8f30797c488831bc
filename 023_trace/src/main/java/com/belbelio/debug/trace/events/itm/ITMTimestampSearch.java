package com.belbelio.debug.trace.events.itm;

import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.trace.events.IGloballyTimestampable;
import com.belbelio.debug.trace.events.Pipe;
import com.belbelio.debug.trace.events.ProductIterator;
import com.belbelio.debug.trace.events.bytes.Chunker;
import com.belbelio.debug.trace.events.bytes.LocatedByte;
import com.belbelio.debug.trace.events.bytes.SourceStreamIterator;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Finds the product carrying a given global timestamp by bisecting the buffer between its first
 * and last timestamps. Timestamps are always compared unsigned.
 */
public class ITMTimestampSearch<Product extends IGloballyTimestampable> {
	/**
	 * m_chunker, m_pipe_factory, m_max_buf:
	 * Arguments required for making new pipelines
	 */
	private final Chunker m_chunker;
	private final Function<Consumer<Product>,Pipe<LocatedByte>> m_pipe_factory;
	private final int m_max_buf;

	/**
	 * m_work_counter, m_sub_monitor:
	 * Progress monitoring
	 */
	private final IUpdatableProgressMonitor m_sub_monitor;
	private final WorkCounter m_work_counter;

	public static class SearchFailed extends Exception { }
	
	private ITMTimestampSearch(
			Chunker chunker,
			Function<Consumer<Product>,Pipe<LocatedByte>> pipeFactory,
			int maxBuf,
			IUpdatableProgressMonitor monitor,
			long initialRange) {
		m_chunker = chunker;
		m_pipe_factory = pipeFactory;
		m_max_buf = maxBuf;
		m_sub_monitor = monitor.newSubMonitor(100);
		m_work_counter = new WorkCounter(initialRange,100);
	}
	
	// Compare two 64 bit values as if they were unsigned
	private final static boolean uless(long x, long y) {
		// For example uless(0, -1) is true, since -1 reads as 2^64-1.
		if (Long.compareUnsigned(x, y) < 0) return true;
		else return false;
	}
	
	private static long mean(long x, long y) {
		// Integer division truncates: mean(3, 6) is 4.
		return (x+y)/2;
	}	

	/**
	 * Products without a global timestamp are skipped; the iterator is left just past the one
	 * returned.
	 */
	private static <Product extends IGloballyTimestampable> Optional<Long> nextGlobalTimestamp(ProductIterator<Product> it) throws DTSLException, TraceDecodeBufferException {
		while(true) {
			if(!it.hasNext()) return Optional.empty();
			final Optional<Long> g = it.next().globalTimestamp();
			if(g.isPresent()) return g;
		}
	}

	private static <Product extends IGloballyTimestampable> Optional<Long> previousGlobalTimestamp(
			ProductIterator<Product> it, IUpdatableProgressMonitor monitor) throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
		while(true) {
			if(!it.hasPrevious(monitor)) return Optional.empty();
			// Only hasPrevious reports to the caller's monitor.
			final Optional<Long> g = it.previous(new NullProgressMonitor()).globalTimestamp();
			if(g.isPresent()) return g;
		}
	}

	private ProductIterator<Product> midpoint(
			ProductIterator<Product> lower,
			ProductIterator<Product> upper) throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
		long position = mean(
				lower.approxBufferPosition(),
				upper.approxBufferPosition());
		// The mean position is moved back to a sync packet so that decoding starts on a packet
		// boundary. The result can fall back onto lower's position, so callers check that it lies
		// strictly between the two.
		SourceStreamIterator iter = m_chunker.iterAtApproxBufferPosition(position);
		ITMSyncFinder.findBackward(iter, new NullProgressMonitor());
		return new ProductIterator<>(m_pipe_factory,iter, m_max_buf);
	}
	
	// A Linear interpolation. In other words, observe Buf(start) < Buf(x) < Buf(end) and TS(start) < TS(x) < TS(end)
	// For buffer positions Buf(start) and Buf(end) with immediately preceding timestamp packets ascribed the timestamps TS(start) and TS(end),
	// the buffer position Buf(x) (approximately) immediately preceding  the timestamp packet ascribed the timestamp TS(x) is estimated linearly as:
	// Buf(x) = Buf(start) + ((TS(x)-TS(start))*(Buf(end)-Buf(start)))/(TS(end)-TS(start))
	// computed here in floating point.
	
	// The result is approximate: rounding errors may place the calculated
	// location a few bytes either side of the true position.
	// A linear search will be used to find the exact location.
	private static long estimateBufferPosition(long TS, long startBufPosition, long startTS, long endBufPosition, long endTS) {
		assert(uless(startTS,TS));
		assert(uless(TS,endTS));
		assert(startBufPosition<endBufPosition);
		
		long BufferRange = endBufPosition-startBufPosition;
		long TSRange = endTS-startTS;
		// Example: TS 150 between 100 and 200, with positions 1000 to 3000, gives Fraction 0.5 and
		// position 2000.
		double Fraction = (double) (TS-startTS) / TSRange;
		return startBufPosition + (long) (Fraction*BufferRange);
	}
	
	// Linear search
	private ProductIterator<Product> linearSearch(
			long target,
			ProductIterator<Product> startIt, long startTS,
			ProductIterator<Product> endIt, long endTS) throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
		assert(endIt.compareTo(startIt)>0);
		assert(uless(startTS,target));
		assert(uless(target,endTS));
		
		long guess = estimateBufferPosition(target, startIt.approxBufferPosition(), startTS, endIt.approxBufferPosition(), endTS);
		// startIt itself is advanced. The walk stops at the first timestamp not below target, or
		// at the guess, which is re-estimated from each timestamp met.
		while(startIt.approxBufferPosition()<guess) {
			m_work_counter.notifyWorkRemaining(m_sub_monitor,endIt.approxBufferPosition()-startIt.approxBufferPosition());
			final Optional<Long> gts = startIt.next().globalTimestamp();
			if(!gts.isPresent()) continue;
			final long currentTS = gts.get();
			if(!uless(currentTS,target)) return startIt;
			guess = estimateBufferPosition(target, startIt.approxBufferPosition(), currentTS, endIt.approxBufferPosition(), endTS);
		}
		return startIt;
	}
		
	// The normal case (i.e. startTs < target < endTs) where we already know for sure that we are between two Time Stamp packets that do contain the wanted Time Stamp
	private ProductIterator<Product> normalCase(
			long target,
			ProductIterator<Product> startIt, long startTS,
			ProductIterator<Product> endIt, long endTS) throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
		assert(endIt.compareTo(startIt)>0);
		assert(uless(startTS,target));
		assert(uless(target,endTS));
		
		m_work_counter.notifyWorkRemaining(m_sub_monitor,endIt.approxBufferPosition()-startIt.approxBufferPosition());

		final ProductIterator<Product> midIt = midpoint(startIt, endIt);
		// If no timestamp follows the midpoint, get() throws NoSuchElementException.
		final long midTS = nextGlobalTimestamp(midIt).get();
		if (midTS==target) {
			if (!m_sub_monitor.isDone()) m_sub_monitor.done();
			return midIt;
		}
		
		// If there is enough separation between the start and end to allow a bisection of the interval into further subintervals then divide-and-conquer
		if (startIt.compareTo(midIt)<0 && midIt.compareTo(endIt)<0) {
			if (uless(target,midTS)) return normalCase(target, startIt, startTS, midIt, midTS);
			else return normalCase(target, midIt, midTS, endIt, endTS);
		} else {
			// The interval is too small to bisect, so finish by walking forward.
			return linearSearch(target, startIt, startTS, endIt, endTS);
		}
	}
	
	// The anomalous case (startTS not less than endTS): bisect until a subinterval
	// with startTS < target < endTS is found, then continue with the normal case.
	// Throws SearchFailed if the interval can no longer be bisected.
	private ProductIterator<Product> anomalousCase(
			long target,
			ProductIterator<Product> startIt, long startTS,
			ProductIterator<Product> endIt, long endTS) throws DTSLException, TraceDecodeBufferException, SearchFailed, OperationCancelledException {
		assert(endIt.compareTo(startIt)>0);
		assert(startTS!=target);
		assert(endTS!=target);
		// Anomalous means startTS is not below endTS in unsigned order, so the timestamps do not
		// rise across the interval.
		assert(!uless(startTS,endTS));
		
		m_work_counter.notifyWorkRemaining(m_sub_monitor,endIt.approxBufferPosition()-startIt.approxBufferPosition());
		ProductIterator<Product> midIt = midpoint(startIt, endIt);
		long midTS = nextGlobalTimestamp(midIt).get();
		if (midTS==target) {
			if (!m_sub_monitor.isDone()) m_sub_monitor.done();
			return midIt;
		}
		
		if (startIt.compareTo(midIt)<0 && midIt.compareTo(endIt)<0) {
			// When the first half rises, the drop lies in the second half. The target is searched
			// normally only if it lies strictly inside the rising half.
			if (uless(startTS,midTS)) {
				if (uless(startTS, target) && uless(target, midTS))
					return normalCase(target, startIt, startTS, midIt, midTS);
				else {
					assert(!uless(midTS, endTS));
					return anomalousCase(target, midIt, midTS, endIt, endTS);
				}
			} else {
				assert(!uless(startTS, midTS));
				if (uless(midTS, target) && uless(target, endTS))
					return normalCase(target, midIt, midTS, endIt, endTS);
				else {
					return anomalousCase(target, startIt, startTS, midIt, midTS);
				}
			}
		} else {
			// No further bisection is possible and no rising subinterval containing the target was
			// found.
			throw new SearchFailed();
		}
	}
	
	/// <summary>
	/// Binary search to find a particular global timestamp.
	/// </summary>
	public static <Product extends IGloballyTimestampable> ProductIterator<Product> search(
			Chunker chunker,
			Function<Consumer<Product>,Pipe<LocatedByte>> pipeFactory,
			int maxBuf,
			long target,
			IUpdatableProgressMonitor monitor)
			throws DTSLException, TraceDecodeBufferException, SearchFailed, OperationCancelledException {
		// Of the 100 units, 30 cover the backward scan for the last timestamp and 40 the
		// bisection.
		final IUpdatableProgressMonitor subMonitor = monitor.newSubMonitor(100);	
		final IUpdatableProgressMonitor timestampSearchMonitor = subMonitor.newSubMonitor(40);
		
		try {
			final ProductIterator<Product> pit0 = new ProductIterator<>(pipeFactory,chunker.start(), maxBuf);
			// A buffer without any global timestamp cannot be searched.
			long startTS = nextGlobalTimestamp(pit0).orElseThrow(SearchFailed::new).longValue();
			if (startTS==target) return pit0;			
			
			final ProductIterator<Product> pit1 = new ProductIterator<>(pipeFactory,chunker.end(), maxBuf);
			if(pit1.compareTo(pit0)<=0) throw new SearchFailed();
			long endTS = previousGlobalTimestamp(pit1, subMonitor.newSubMonitor(30)).orElseThrow(SearchFailed::new).longValue();
			if (endTS==target) return pit1;				
			
			// This is the distance between the two ends. Progress reports shrink it towards zero
			// as the interval narrows.
			final long InitialRange = pit1.approxBufferPosition() - pit0.approxBufferPosition();
			
			ProductIterator<Product> productIterator;
			if (uless(startTS,endTS)) {
				// A target outside the range of the buffer gives the nearest end
				if (uless(target,startTS)) productIterator = pit0;
				else if (uless(endTS,target)) productIterator = pit1;
				else productIterator = new ITMTimestampSearch<Product>(chunker, pipeFactory, maxBuf, timestampSearchMonitor, InitialRange)
					.normalCase(target,pit0, startTS, pit1, endTS);
			} else {
				productIterator = new ITMTimestampSearch<Product>(chunker, pipeFactory, maxBuf, timestampSearchMonitor, InitialRange)
				.anomalousCase(target, pit0, startTS, pit1, endTS);
			}
			
			return productIterator;
		} finally {
			// All three monitors are closed even when the search throws or returns early.
			timestampSearchMonitor.done();
			subMonitor.done();
			monitor.done();
		}
		
	}
	
}
