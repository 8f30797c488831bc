/*
 * Reads a trace stream byte by byte from a capture device addressed by buffer position, mapping
 * stream positions onto fixed-size chunks read on demand. Each chunk records its buffer start and
 * the number of stream bytes before it, so a stream position maps to an offset inside one chunk.
 * get() serves bytes from the current chunk, or walks forward from the highest known chunk or
 * backward from the lowest, adding each new chunk to the list and updating the known byte count
 * and progress. A bounded queue of recently read chunks limits memory: when it fills or its bytes
 * exceed the cap, the oldest chunks drop their buffers and are reread later by getByte. read,
 * peek, advance and seek move a stream cursor that get interprets.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.util.ILongProgressTracker;
import com.belbelio.util.NullLongProgressTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class TraceReaderDTSLSource extends TraceReader {

	/**
	 * Bytes shown on each side of the cursor in the description, so offsets -6 to +6, thirteen
	 * bytes at most.
	 */
	private static final int BYTE_RANGE = 6;
	private static final String NEW_LINE = "\n"; //$NON-NLS-1$
	/**
	 * Also the capacity of the ArrayBlockingQueue, so the eviction loop must bring the size below
	 * this before each add.
	 */
	private static final int CHUNKS_TO_REMEMBER = 100;
	/**
	 * Cap of 10 MiB on bytes held by recent chunks; it is checked before adding, so the total can
	 * exceed it by one chunk.
	 */
	private static final long CACHE_MAX = 10*1024*1024;

	/**
	 * readFromStreamID fills result starting at bufferPosition and returns the number of bytes
	 * read, which readChunk uses to trim its buffer.
	 */
	public static interface SourceSupportingStreamIDs {
		public long getCaptureSize() throws DTSLException;

		public long readFromStreamID(String id, int streomID, long bufferPosition,
				long bytesToRead, byte[] result, long[] amountReadResult)
				throws DTSLException, TraceDecodeBufferException;

		public String getName();
	}

	/**
	 * A window of the capture buffer tied to a range of stream positions, ordered by buffer start
	 * position.
	 */
	private class Chunk implements Comparable<Chunk> {
		// the byte position of this chunk in the capture buffer
		long mChunkBufferStartPosition;

		// the number of bytes read from the associated stream by the decode
		// process, before we read the first byte of this chunk.
		long mStreamByteCount;

		/**
		 * Bytes obtained by the first read; zero when that read failed, so the chunk contains no
		 * position and is kept out of the recent queue.
		 */
		int length;

		/**
		 * Null after eviction by addRecentChunk; getByte rereads it on demand.
		 */
		private byte[] buffer = null;

		@Override
		public String toString() {
			return String.format("Chunk buffer position = %d, stream byte count = %d, buffer length = %d", //$NON-NLS-1$
					mChunkBufferStartPosition, mStreamByteCount, length);
		}

		/**
		 * Reads at once; a DTSLException leaves length 0 and the buffer null instead of failing
		 * construction.
		 */
		public Chunk(long chunkStartingBufferPosition, long streamByteCount)
				throws TraceDecodeBufferException {
			super();
			mChunkBufferStartPosition = chunkStartingBufferPosition;
			mStreamByteCount = streamByteCount;
			try {
				buffer = readChunk(mChunkBufferStartPosition);
				length = buffer.length;
				addRecentChunk(this);

			} catch (DTSLException exception) {
				length = 0;
			}
		}

		/**
		 * A special reverse constructor which build a chunk for preceding the
		 * given one. It takes as input the given stream byte count, and
		 * actually finds the chunk it relates to.
		 * 
		 * @param chunkStartingBufferPosition
		 *            The capture buffer position of the chunk it finds
		 * @param streamByteCount
		 *            The total stream byte count prior to the desired chunk
		 */
		public Chunk(long chunkStartingBufferPosition, long streamByteCount,
				boolean backwards) throws TraceDecodeBufferException {
			super();
			mChunkBufferStartPosition = chunkStartingBufferPosition;
			mStreamByteCount = streamByteCount;

			try {
				buffer = readChunk(mChunkBufferStartPosition);
				length = buffer.length;
				addRecentChunk(this);
			} catch (DTSLException exception) {
				length = 0;
			}

			// With backwards, the given count is the one before the following chunk, so this
			// chunk's length is taken off: following count 4096 and 1024 bytes read gives 3072.
			if (backwards) {
				mStreamByteCount -= length;
			}

		}

		public boolean contains(long position) {
			if (relativePosition(position) == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Returns -1 before the chunk's stream range, 1 at or past its end and 0 inside; a
		 * zero-length chunk never returns 0.
		 */
		public int relativePosition(long position) {
			if (position < mStreamByteCount) {
				return -1;
			} else if (position >= mStreamByteCount + length) {
				return 1;
			}
			return 0;
		}

		/**
		 * Expects a position inside this chunk; an evicted buffer is re-registered and reread, and
		 * a changed length means the capture changed since the first read.
		 */
		public int getByte(long position) throws TraceDecodeEndOfBufferException, TraceDecodeBufferException {
			if (buffer == null) {
				try {
					addRecentChunk(this);
					buffer = readChunk(mChunkBufferStartPosition);
					if (buffer.length != length) {
						throw new TraceDecodeBufferException(
								Messages.TRACE_BUFFER_UNEXPECTEDLY_MODIFIED
										.getLocalisedValue());
					}
				} catch (DTSLException exception) {
					throw new TraceDecodeEndOfBufferException();
				}
			}
			// Masking gives 0 to 255 rather than a signed byte.
			return buffer[(int) (position - mStreamByteCount)] & 0xFF;
		}

		/**
		 * With chunk size 0x1000 and end 0x4000, a chunk starting at 0x3000 is the last one.
		 */
		public boolean isLastChunk() {
			if ((mChunkBufferStartPosition + mReadChunkSize) >= mCaptureBufferEndPosition) {
				return true;
			}
			return false;
		}

		/**
		 * The next chunk's stream count starts right after this chunk's bytes.
		 */
		public Chunk makeNextChunk() throws TraceDecodeBufferException {
			return (new Chunk(mChunkBufferStartPosition + mReadChunkSize,
					mStreamByteCount + length));
		}

		/**
		 * Passes this chunk's count; the backwards constructor subtracts the new chunk's own
		 * length.
		 */
		public Chunk makePreviousChunk() throws TraceDecodeBufferException {
			return (new Chunk(mChunkBufferStartPosition - mReadChunkSize,
					mStreamByteCount, true));
		}

		@Override
		public int compareTo(Chunk o) {
			return Long.compare(mChunkBufferStartPosition,
					o.mChunkBufferStartPosition);
		}

		public boolean isFirstChunk() {
			if (mChunkBufferStartPosition <= 0) {
				return true;
			}
			return false;
		}

		public void clear() {
			buffer = null;
		}

	}

	/**
	 * Only chunks with bytes are queued; eviction stops at one remaining entry, and evicted chunks
	 * stay in mChunks with their length so they can be reread.
	 */
	void addRecentChunk(Chunk chunk) {
		if (chunk.length > 0) {

			while ( (mRecentChunks.size() >= CHUNKS_TO_REMEMBER || mCacheSize > CACHE_MAX) && mRecentChunks.size() > 1) {
				Chunk remove = mRecentChunks.remove();
				mCacheSize -= remove.length;
				remove.clear();
			}
			
			mRecentChunks.add(chunk);
			mCacheSize += chunk.length;
		}
	}

	/**
	 * Every chunk read so far in creation order, not sorted; the lowest and highest chunks by
	 * buffer position are tracked separately.
	 */
	ArrayList<Chunk> mChunks = new ArrayList<TraceReaderDTSLSource.Chunk>();
	Chunk mLowestChunk;
	Chunk mHighestChunk;
	
	/* A set of recent chunks to help keep memory in check. */
	private Queue<TraceReaderDTSLSource.Chunk> mRecentChunks = new ArrayBlockingQueue<>(CHUNKS_TO_REMEMBER, true);
	long mCacheSize = 0;
	
	private Chunk mCurrentChunk;

	/**
	 * Always a power of two, checked by the constructor.
	 */
	long mReadChunkSize;

	/**
	 * Exclusive end of the readable capture: the smaller of the device size and the requested end.
	 */
	final long mCaptureBufferEndPosition;
	private final int mStreamID;

	private final SourceSupportingStreamIDs mCaptureDevice;
	private long mCaptureBufferStartPosition;

	/**
	 * Stream cursor, counted from the start chunk's first byte until readPreviousChunk rebases the
	 * counts.
	 */
	long mPosition;

	/**
	 * Sum of the lengths of all added chunks, including those whose buffers were evicted.
	 */
	private long mKnownBytes;
	private ILongProgressTracker mProgressMonitor;

	public TraceReaderDTSLSource(long captureBufferStartPosition,
			long captureBufferEndPosition, int streamID,
			SourceSupportingStreamIDs captureDevice,
			ILongProgressTracker monitor, long readChunkSize)
			throws DTSLException, TraceDecodeBufferException {
		super();

		// -1 means no requested end, so only the capture size limits reading.
		if (captureBufferEndPosition == -1) {
			captureBufferEndPosition = Long.MAX_VALUE;
		}
		// A bit count of exactly one means a power of two; zero fails here.
		if (Long.bitCount(readChunkSize) != 1) {
			throw new IllegalArgumentException(
					Messages.READ_CHUNK_SIZE_MUST_BE_A_POWER_OF_2
							.getLocalisedValue());
		}
		mReadChunkSize = readChunkSize;

		// The start buffer position must be a multiple of the read chunk size.
		// mask off the bits below the read chunk size.
		captureBufferStartPosition &= ~(mReadChunkSize - 1);

		// After masking, a start of 0x1234 with 0x1000 chunks becomes 0x1000, so decoding may
		// begin up to one chunk before the requested position.
		mCaptureBufferStartPosition = captureBufferStartPosition;
		mStreamID = streamID;
		mCaptureDevice = captureDevice;
		if (monitor == null) {
			monitor = new NullLongProgressTracker();
		}
		mProgressMonitor = monitor;

		mCaptureBufferEndPosition = Math.min(mCaptureDevice.getCaptureSize(),
				captureBufferEndPosition);
		mPosition = 0;
		mKnownBytes = 0;

		// The position in the start chunk is always zero;
		mCurrentChunk = new Chunk(mCaptureBufferStartPosition, 0);
		// Makes the first chunk both lowest and highest, which get needs for its range checks.
		addChunk(mCurrentChunk);
	}

	/**
	 * Reads one chunk before the lowest by fetching the byte just before it, then shifts every
	 * chunk's stream count so the current chunk starts at 0 and resets the cursor to 0.
	 */
	public void readPreviousChunk() throws TraceDecodeEndOfBufferException, TraceDecodeCanceledByUserException, TraceDecodeBufferException {
		TraceDecodeEndOfBufferException ex = null;
		try {
			get(mLowestChunk.mStreamByteCount - 1);
		} catch (TraceDecodeEndOfBufferException exception) {
			ex = exception;
		}
		// If the new earlier chunk got count -4096, every count rises by 4096: it becomes 0 and
		// the former first chunk 4096. The end-of-buffer exception is held back so this rebasing
		// still happens.
		long offset = -mCurrentChunk.mStreamByteCount;
		for (Chunk chunk : mChunks) {
			chunk.mStreamByteCount += offset;
		}
		seek(0);

		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Progress is chunks times chunk size, an approximation since the last chunk may be shorter.
	 */
	private void addChunk(Chunk chunk) {
		mChunks.add(chunk);
		mKnownBytes += chunk.length;
		if (mLowestChunk == null || chunk.compareTo(mLowestChunk) < 0) {
			mLowestChunk = chunk;
		}
		if (mHighestChunk == null || chunk.compareTo(mHighestChunk) > 0) {
			mHighestChunk = chunk;
		}
		mProgressMonitor.setCurrent(mChunks.size() * mReadChunkSize);
		
	}

	public void setProgressTracker(ILongProgressTracker monitor) {
		if (monitor == null) {
			monitor = new NullLongProgressTracker();
		}
		mProgressMonitor = monitor;
		mProgressMonitor.setCurrent(mChunks.size() * mReadChunkSize);
	}

	@Override
	public int read() throws TraceDecodeEndOfBufferException,
			TraceDecodeCanceledByUserException, TraceDecodeBufferException {
		// The increment happens before get runs, so the cursor moves past the byte even when get
		// throws.
		return get(mPosition++);
	}

	@Override
	public void advance(long n) {
		mPosition += n;
	}

	@Override
	public void advance() {
		mPosition += 1;
	}

	@Override
	public int peek(long offset) throws TraceDecodeEndOfBufferException,
			TraceDecodeCanceledByUserException, TraceDecodeBufferException {
		return get(mPosition + offset);
	}

	@Override
	public int peek() throws TraceDecodeEndOfBufferException,
			TraceDecodeCanceledByUserException, TraceDecodeBufferException {
		return get(mPosition);
	}

	public int get(long position) throws TraceDecodeEndOfBufferException,
			TraceDecodeCanceledByUserException, TraceDecodeBufferException {

		// Fast path for the usual sequential read inside the current chunk.
		if (mCurrentChunk.contains(position)) {
			return mCurrentChunk.getByte(position);
		} else if (mHighestChunk.relativePosition(position) > 0) {
			mCurrentChunk = mHighestChunk;
			while (true) {
				if (mCurrentChunk.contains(position)) {
					break;
				}
				if (mProgressMonitor.isCanceled()) {
					throw new TraceDecodeCanceledByUserException();
				}
				if (mCurrentChunk.isLastChunk()) {
					throw new TraceDecodeEndOfBufferException();
				}
				mCurrentChunk = mCurrentChunk.makeNextChunk();
				addChunk(mCurrentChunk);
			}
			return mCurrentChunk.getByte(position);
		} else if (mLowestChunk.relativePosition(position) < 0) {
			mCurrentChunk = mLowestChunk;
			while (true) {
				if (mCurrentChunk.contains(position)) {
					break;
				}
				if (mProgressMonitor.isCanceled()) {
					throw new TraceDecodeCanceledByUserException();
				}
				if (mCurrentChunk.isFirstChunk()) {
					throw new TraceDecodeEndOfBufferException();
				}
				mCurrentChunk = mCurrentChunk.makePreviousChunk();
				addChunk(mCurrentChunk);
			}
			return mCurrentChunk.getByte(position);
		} else {
			for (Chunk chunk : mChunks) {
				if (chunk.contains(position)) {
					mCurrentChunk = chunk;
					return mCurrentChunk.getByte(position);
				}
			}
		}

		return mCurrentChunk.getByte(position);
	}

	/**
	 * Total nanoseconds spent in device reads: subtracting the start time and adding the end time
	 * adds each interval, even when the read throws.
	 */
	public long mReadTime = 0;

	/**
	 * Reads the smaller of the chunk size and the bytes left: chunk size 4096, end 10000 and start
	 * 8192 give 1808. A short read is trimmed to the returned count.
	 */
	byte[] readChunk(long start) throws DTSLException, TraceDecodeBufferException {
		int size = (int) Math.min(mReadChunkSize, mCaptureBufferEndPosition - start);
		byte[] buffer = new byte[size];
		long[] nextPos = new long[1];
		long amt = 0;
		try {
			mReadTime -= System.nanoTime();
			amt = mCaptureDevice.readFromStreamID("Trace Decoder", mStreamID,
					start, size, buffer, nextPos);
		} finally {
			mReadTime += System.nanoTime();
		}
		if (amt < buffer.length) {
			byte[] smaller = new byte[(int) amt];
			System.arraycopy(buffer, 0, smaller, 0, smaller.length);
			buffer = smaller;
		}
		return buffer;
	}

	@Override
	public void seek(long position) {
		mPosition = position;
	}

	@Override
	public long getPosition() {
		return mPosition;
	}

	@Override
	public long getApproximateBufferPosition() {
		return mCurrentChunk.mChunkBufferStartPosition + mPosition
				- mCurrentChunk.mStreamByteCount;
	}

	/**
	 * End of the current chunk's buffer window, not of the capture.
	 */
	public long getMaxBufferPosition() {
		return mCurrentChunk.mChunkBufferStartPosition + mReadChunkSize;
	}


	@Override
	public String getDescriptionOfBufferPosition() {
		StringBuilder out = new StringBuilder();
		out.append(Messages.READING_FROM_TRACE_CAPTURE_DEVICE
				.getLocalisedValue());
		out.append(mCaptureDevice.getName());
		out.append(NEW_LINE);
		out.append(Messages.CAPTURE_DEVICE_SIZE.getLocalisedValue());
		try {
			out.append(mCaptureDevice.getCaptureSize());
		} catch (DTSLException exception) {
			out.append(exception.getLocalizedMessage());
		}
		out.append(NEW_LINE);
		out.append(Messages.BUFFER_POSITION_OF_START_OF_TRACE_DECODE
				.getLocalisedValue());
		out.append(mCaptureBufferStartPosition);
		out.append(NEW_LINE);
		out.append(Messages.TRACE_STREAM_ID.getLocalisedValue());
		out.append(mStreamID);
		out.append(NEW_LINE);
		out.append(Messages.POSITION_IN_STREAM.getLocalisedValue());
		out.append(mPosition);
		out.append(NEW_LINE);
		out.append(Messages.APPROXIMATE_BUFFER_POSITION.getLocalisedValue());
		out.append(getApproximateBufferPosition());
		out.append(NEW_LINE);
		String line = null;
		// Unreadable bytes are skipped and the header takes the first readable offset: with the
		// cursor at 2, bytes start at offset -2 and the header shows 0. Peeking may read chunks
		// and change the current chunk.
		for (int i = -BYTE_RANGE; i <= BYTE_RANGE; i++) {
			try {
				int value = peek(i);
				if (line == null) {
					line = String
							.format(Messages.NEARBY_BYTES_IN_STREAM_STARTING_FROM_POSITION_D
									.getLocalisedValue(), mPosition + i);
				}
				if (i == 0) {
					line += "<"; //$NON-NLS-1$
				}
				line += String.format("%02X", value); //$NON-NLS-1$
				if (i == 0) {
					line += ">"; //$NON-NLS-1$
				}
				line += " "; //$NON-NLS-1$
			} catch (TraceDecodeEndOfBufferException e) {
			} catch (TraceDecodeCanceledByUserException e) {
			} catch (TraceDecodeBufferException e) {
			}
		}
		if (line != null) {
			out.append(line);
			out.append(NEW_LINE);
		}
		return out.toString();
	}

	/**
	 * Exact, since chunk starts are aligned to the chunk size.
	 */
	public long getLowChunkIndex() {
		return mLowestChunk.mChunkBufferStartPosition / mReadChunkSize;
	}

	@Override
	public String toString() {
		return (String.format("Trace Reader: %s", //$NON-NLS-1$
				getDescriptionOfBufferPosition()));
	}

	/**
	 * Counts bytes of evicted chunks too.
	 */
	public long getKnownByteCount() {
		return mKnownBytes;
	}

}
