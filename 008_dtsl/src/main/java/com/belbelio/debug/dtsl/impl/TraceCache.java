package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.io.Files;
import com.belbelio.io.JVMTempFolder;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * Implements a cache to store raw trace data on disk.
 * 
 * <p> The cache is structured as follows:
 * - TraceCache populates and reads from the cache block by block.
 * - TraceFiles (based on fileSize) each holds multiple cacheBlockSize blocks.
 * - TraceDir holds the TraceFiles.
 * - maxBufferSize limits the range of positions that can be accessed
 *   (-1 for unlimited).
 * 
 * <p> Writes are queued and performed asynchronously by a writer thread;
 * data that is still pending a write can be read back from the queue.
 */
public class TraceCache {
	
	// Set externally
	private long maxBufferSize = 0;
	private long fileSize = 0;
	private long cacheBlockSize = 0;
	
	private long maxFiles = 0; // maxBufferSize / fileSize
	
	private File traceDir = null;
	
	private Map<Integer,TraceFile> traceFiles = new HashMap<Integer,TraceFile>();

	public static final String TRACE_FILE_NAME = "trace_file_";
	
	private CacheWriteThread writeThread;
	static class CacheWriteThread extends Thread {
		private final int LIMIT = 100;
		private boolean run = true;
		private Queue<Runnable> writeJobs = new ArrayDeque<>(LIMIT);

		public CacheWriteThread() { super("Trace cache writer"); }
		
		@Override
		public void run() {
			for (;;) {
				try {
					Runnable job = take();
					if (job != null) {
						job.run();
					} else {
						break;
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		
		private synchronized Runnable take() throws InterruptedException {
			while (run && writeJobs.isEmpty()) {
				wait();
			}
			// Once run is false, jobs still in the queue are dropped. Callers sync first if queued
			// writes must land.
			if (!run) {
				return null;
			}
			Runnable j = writeJobs.poll();
			// This wakes a producer blocked in add once the queue drops below LIMIT.
			notify();
			return j;
		}
		
		public synchronized void add(Runnable job) {
			boolean interrupted = false;
			// A full queue blocks the caller, which bounds the memory held by queued write
			// buffers to LIMIT jobs.
			while (writeJobs.size() >= LIMIT) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			writeJobs.add(job);
			notify();
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		
		public void sync() {
			// The marker job runs only after every job queued before it, because one thread takes
			// jobs in FIFO order. When acquire returns, those writes have finished.
			final Semaphore s = new Semaphore(0);
			add(new Runnable() {
				@Override
				public void run() { s.release(); }
			});
			try {
				s.acquire();
			} catch (InterruptedException e) { }
		}
		
		public void exit() {
			synchronized (this) {
				run = false;
				notifyAll();
			}
			try {
				join();
			} catch (InterruptedException e) { }
		}
	}
	
	private static class PendingWrite {
		final int block;
		final int numBlocks;
		final ByteBuffer data;
		public PendingWrite(int block, int numBlocks, ByteBuffer data) {
			super();
			this.block = block;
			this.numBlocks = numBlocks;
			this.data = data;
		}
	}
	
	private class TraceFile {

		private long[] mask;
		private File backingFile;
		protected long index;
		private final Deque<PendingWrite> pendingWrites = new LinkedList<PendingWrite>();

		/**
		 * Block states: 0 is empty, 1 is queued for writing, and 2 is on disk.
		 */
		public final static int BITS_PER_BLOCK_STATE = 2;
		public final static long BLOCK_EMPTY = 0;
		public final static long BLOCK_BEING_WRITTEN = 1;
		public final static long BLOCK_FULL = 2;

		/**
		 * Create trace file fixed size backing file and initialise block mask accordingly.
		 * 
		 * @param size
		 *            Size of backing file
		 * @param i
		 *            The index of the trace file (used to identify file for
		 *            user)
		 * @throws DTSLException
		 */
		TraceFile(long size, long i) throws DTSLException {
			try {
				index = i;
				backingFile = createTempTraceFile(index);
				
				// Create backing file and set to correct size
				RandomAccessFile traceFile = new RandomAccessFile(backingFile,
						"rw");
				// A fixed length lets any block offset inside the file be written directly.
				traceFile.setLength(size);
				traceFile.close();
				
				// fileSize/blockSize will give number of blocks, where 2 bits are used per block
				// gives number of required bitmask elements
				int numMasks = (int) Math.ceil(fileSize / cacheBlockSize * BITS_PER_BLOCK_STATE / (double) 64);
				mask = new long[numMasks];

			} catch (IOException e) {
				throw new DTSLException(
						Messages.UNABLE_TO_CREATE_TRACE_CACHE_FILE
								.format(TRACE_FILE_NAME)+ Long.toString(i));
			}
		}
		
		/**
		 * Returns true if the given block is in the given state
		 * @param block
		 * @param state
		 * @return
		 */
		public synchronized boolean hasState(long block, long state) {
			int arrayLocation = (int) (block * BITS_PER_BLOCK_STATE / 64);
			// Java masks a long shift count to its low six bits, so shifting by block * 2 selects
			// the bit pair inside the chosen word. For example, block 33 is in word 1, and 66 & 63
			// = 2 gives bits 2-3. Each word holds 32 blocks.
			if (((mask[arrayLocation] >> (int) (block * BITS_PER_BLOCK_STATE)) & 
					(((1 << BITS_PER_BLOCK_STATE) - 1))) == state) {
				return true;
			}
			return false;
		}

		private void setBlocksState(int start, int size, long state) {
			boolean hasChanged = false;
			for (int i = start; i < start + size; i++) {
				int arrayLocation = i * BITS_PER_BLOCK_STATE / 64;
				long origMask = mask[arrayLocation];
				// Clear all bits used in state for requested block
				mask[arrayLocation] &= ~(((1L << BITS_PER_BLOCK_STATE) - 1) << i
						* BITS_PER_BLOCK_STATE);
				// Bitwise or state in
				mask[arrayLocation] |= (state << i * BITS_PER_BLOCK_STATE);
				hasChanged = hasChanged || mask[arrayLocation] != origMask;
			}
			// Waiters on this TraceFile are woken only when some state really changed.
			if (hasChanged) {
				notifyAll();
			}
		}
		
		public synchronized Runnable pendingWrite(int block, int numBlocks, ByteBuffer data) {
			setBlocksState(block, numBlocks, BLOCK_BEING_WRITTEN);
			// The read-only view shares content with the caller's buffer. The caller must not
			// change those bytes until the write completes, or reads from the queue and the file
			// will see the change.
			final ByteBuffer queueData = data.asReadOnlyBuffer();
			queueData.rewind();
			final PendingWrite pendingWrite = new PendingWrite(block, numBlocks, queueData);
			pendingWrites.add(pendingWrite);
			// add data to queue, then create job to perform write in writer thread
			Runnable newJob = new Runnable() {
				@Override
				public void run() {
					delayedWrite();
				}
			};
			return newJob;
		}

		public void delayedWrite() {
			PendingWrite pendingWrite;
			synchronized (this) {
				// This peeks instead of polling, because the head entry is the one this job
				// belongs to. Jobs reach the single writer thread in the same order as entries are
				// added to pendingWrites, so FIFO order keeps the two in step. The entry is
				// removed in completedWrite only after the file write.
				pendingWrite = pendingWrites.peek();
			}
			int block = pendingWrite.block;
			int numBlocks = pendingWrite.numBlocks;
			ByteBuffer data = pendingWrite.data.asReadOnlyBuffer();
			boolean successfulWrite = writeFile(((long) block)
					* cacheBlockSize, data);
			// if unsuccessful we still need to free up the queue
			completedWrite(block, numBlocks, successfulWrite ? BLOCK_FULL : BLOCK_EMPTY);
		}
		
		public synchronized void completedWrite(int start, int size, long result) {
			pendingWrites.poll();
			setBlocksState(start, size, result);
		}

		public synchronized Tuple<Long,ByteBuffer> isPendingWrite(long block) {
			int arrayLocation = (int) (block * BITS_PER_BLOCK_STATE / 64);
			long state = (mask[arrayLocation] >> (int) (block * BITS_PER_BLOCK_STATE)) & (((1 << BITS_PER_BLOCK_STATE) - 1));
			if (state == BLOCK_BEING_WRITTEN) {
				ByteBuffer data = getPendingWriteData(block);
				return Tuple.getInstance(state, data);
			}
			return Tuple.getInstance(state, null);
		}

		private synchronized ByteBuffer getPendingWriteData(long block) {
			// The search runs newest first, so when pending writes overlap, the latest data for a
			// block wins. That matches what the file holds once all queued writes have run in
			// order.
			for (Iterator<PendingWrite> revIter = pendingWrites.descendingIterator(); revIter.hasNext(); ) {
				PendingWrite pw = revIter.next();
				int writeStartBlock = pw.block;
				int writeBlocks = pw.numBlocks;
				ByteBuffer queueData = pw.data;
				if (block >= writeStartBlock && block < writeStartBlock + writeBlocks) {
					int pos = (int) ((block - writeStartBlock) * cacheBlockSize);
					ByteBuffer data = queueData.asReadOnlyBuffer();
					data.position(pos);
					if (data.remaining() > cacheBlockSize) {
						data.limit(pos + (int) cacheBlockSize);
					}
					return data.slice();
				}
			}
			return null;
		}

		private boolean writeFile(long position, ByteBuffer data) {
			RandomAccessFile traceFile = null;
			try {
				traceFile = new RandomAccessFile(backingFile, "rw");
			} catch (FileNotFoundException e) {
				return false;
			}
			try {
				traceFile.seek(position);
				traceFile.getChannel().write(data);
				traceFile.close();
				return true;
			} catch (Exception e) {
				try {
					traceFile.close();
				} catch (IOException ce) { }
				return false;
			}
		}
		
		public void readFile(long position, long size, ByteBuffer buf)
				throws DTSLException {
			RandomAccessFile traceFile = null;
			try {
				traceFile = new RandomAccessFile(backingFile, "rw");
			} catch (FileNotFoundException e) {
				throw new DTSLException(
						Messages.UNABLE_TO_READ_FROM_TRACE_CACHE_FILE
								.format(), e);
			}
			try {
				traceFile.seek(position);
				// buf might have data in it, so limit view so only previously empty entries in buffer are populated
				ByteBuffer readSlice = buf.slice();
				// The slice starts at buf's current position, so data already in buf is kept. buf
				// is advanced by the full size even when the read falls short, and then the
				// exception is thrown.
				readSlice.limit((int) size);
				int dataRead = traceFile.getChannel().read(readSlice);
				buf.position(buf.position() + (int)size);
				traceFile.close();
				if(dataRead < size){
					throw new DTSLException(Messages.UNABLE_TO_READ_ALL_DATA_REQUESTED.format(dataRead,size));
				}
			} catch (IOException io) {
				try {
					traceFile.close();
				} catch (IOException ce) { }
				throw new DTSLException(
						Messages.UNABLE_TO_READ_FROM_TRACE_CACHE_FILE.format(),
						io);
			}
		}
	}

	/**
	 * Initialise TraceCache for required settings
	 */
	public TraceCache(long maxBufferSize, long fileSize, long cacheBlockSize) throws DTSLException {
		this.maxBufferSize = maxBufferSize;
		this.fileSize = fileSize;
		this.cacheBlockSize = cacheBlockSize;
		// If unlimited (-1), max files also considered unlimited - instead allocated as file positions required
		maxFiles = (maxBufferSize == -1L) ? 
				-1L : (maxBufferSize / fileSize);
		validateSizes(this.cacheBlockSize, this.fileSize);
	}

	/**
	 * Validate input parameters, create trace directory of required
	 * 
	 * @param position
	 *            Position to retrieve/start
	 * @param size
	 *            Size of data requested
	 * @throws DTSLException
	 */
	private void validateInputs(long position, long size) throws DTSLException {
		// The (position + size) < 0 test catches long overflow of the end position.
		if (position < 0 || (position + size) < 0 ||
				(maxBufferSize != -1L && position + size > maxBufferSize) ||
				size < 0) {
			throw new DTSLException(
					Messages.TRACE_CACHE_READS_OUT_OF_RANGE.format(
							Long.valueOf(position),
							Long.valueOf(position + size),
							Long.valueOf(size)));
		}
		// Create trace directory if necessary
		if (traceDir == null || !traceDir.exists()){
			traceDir = createTempTraceDir();
		}
	}

	/**
	 * Request read of data from trace cache. Whatever data is cached from
	 * this position onwards is pushed to the pipeline.
	 * 
	 * @param position
	 *            Cache position to start reading from
	 * @param size
	 *            Requested size of data
	 * @return Actual number of bytes read from cache
	 */
	public long readFromCache(long position, long size, DataPipeline pipeline) throws DTSLException{
		validateInputs(position, size);
		long startFile = position / fileSize;
		position -= (startFile * fileSize);
		// This counts the files touched. For example, an in-file start of 900, size 2000 and
		// fileSize 1024 gives (900 + 2000 + 1023) / 1024 = 3.
		int filesUsed = (int) ((position + size + fileSize - 1) / fileSize);
		
		ByteBuffer cacheData = ByteBuffer.allocate((int) size);
		long dataLeftToRead = size;
		int readFromCache = 0;
		for (long i = startFile; i < startFile + filesUsed; i++) {
			TraceFile traceFile = getTraceFile((int) i);
			long bytesToRead = Math.min(dataLeftToRead, fileSize);
			if (position + bytesToRead > fileSize) {
				bytesToRead = fileSize - position;
			}
			int bytesRead = requestCacheRead(traceFile, position, bytesToRead, cacheData);
			dataLeftToRead -= bytesToRead;
			readFromCache += bytesRead;
			position = 0;
			// A short read in one file stops the loop, so later files are not appended after a
			// gap.
			if (bytesRead != bytesToRead) {
				break;
			}
		}
		if (readFromCache != 0) {
			pipeline.push(cacheData.array(), 0, readFromCache);
		}
		return readFromCache;
	}
	
	/**
	 * Read the requested data into cacheData from the given trace file if available. The returned data
	 * buffer may be smaller than specified if not all data is immediately available.
	 * 
	 * @param traceFile TraceFile to read from
	 * @param position Position to read at (within file)
	 * @param size Size of data to read
	 * @param cacheData Buffer for cache data
	 * @return The number of bytes read
	 * @throws DTSLException
	 */
	private int requestCacheRead(TraceFile traceFile, long position, long size, ByteBuffer cacheData) throws DTSLException{
		validateInputs(position, size);
		int firstEntryBlock = getFirstContainer(position,cacheBlockSize);
		int blocksToRead = getContainersUsed(position, size, cacheBlockSize, firstEntryBlock);
		// This is the offset inside the first block. It is nonzero only until the first copy,
		// after which reads start on block boundaries.
		long firstBlockPos = position - firstEntryBlock * cacheBlockSize;
		long dataLeftToRead = size;
		int fullBlocks = 0;
		int startPos = cacheData.position();
		// Consecutive FULL blocks are counted and then read from the file in one call. That run is
		// flushed when a pending block or the end of the range is reached. Pending blocks are
		// copied from the write queue. The first EMPTY block ends the read, so the returned bytes
		// are always contiguous from position.
		for (long block = firstEntryBlock; block < firstEntryBlock + blocksToRead; block++) {
			Tuple<Long, ByteBuffer> blockState = traceFile.isPendingWrite(block);
			if (blockState.ta == TraceFile.BLOCK_BEING_WRITTEN) {
				if (dataLeftToRead > 0 && fullBlocks > 0) {
					// read full blocks from previously read full blocks in file
					long bytesToRead = Math.min(dataLeftToRead, cacheBlockSize * fullBlocks - firstBlockPos);
					traceFile.readFile(position, bytesToRead, cacheData);
					firstBlockPos = 0;
					position += bytesToRead;
					dataLeftToRead -= bytesToRead;
					fullBlocks = 0;
				}
				// Pending data can be shorter than a block when it holds the tail of a write. It
				// is copied only if the start offset lies inside it.
				if (dataLeftToRead > 0 && firstBlockPos < blockState.tb.remaining()) {
					// read existing pending write data into buffer
					ByteBuffer queueSlice = blockState.tb;
					queueSlice.position((int)firstBlockPos);
					int fromWriteQueue = Math.min((int)dataLeftToRead, queueSlice.remaining());
					queueSlice.limit((int)firstBlockPos + fromWriteQueue);
					cacheData.put(queueSlice);
					firstBlockPos = 0;
					position += fromWriteQueue;
					dataLeftToRead -= fromWriteQueue;
				}
			} else if (blockState.ta == TraceFile.BLOCK_FULL) {
				fullBlocks++;
			} else {
				// found a non-pending, non-full block, so stop
				break;
			}
		}
		if (dataLeftToRead > 0 && fullBlocks > 0) {
			// read final full block from previously read full blocks in file
			long bytesToRead = Math.min(dataLeftToRead, cacheBlockSize * fullBlocks - firstBlockPos);
			traceFile.readFile(position, bytesToRead, cacheData);
		}
		return cacheData.position() - startPos;
	}
	
	/**
	 * Return the amount of data that is currently uncached from a particular position
	 * @param position
	 * @param size
	 * @return
	 * @throws DTSLException
	 */
	public long getUncachedBytes(long position, long size) throws DTSLException {
		validateInputs(position, size);
		long startFile = position / fileSize;
		long startPositon = position - (startFile * fileSize);
		int filesUsed = (int) ((startPositon + size + fileSize - 1) / fileSize);
		long firstEntryBlock = startPositon / cacheBlockSize;
		TraceFile firstFile = getTraceFile((int) startFile);
		// If the first block is pending or full, nothing at position counts as uncached, and 0 is
		// returned even when later blocks are empty.
		if(!firstFile.hasState(firstEntryBlock, TraceFile.BLOCK_EMPTY)){
			return 0;
		} else {
			int emptyBlocks = 0;
			long dataLeftToRead = size;
			boolean uncachedData = true;
			int currentFile = (int) startFile;
			while (uncachedData) {
				firstEntryBlock = getFirstContainer(startPositon, cacheBlockSize);			
				long bytesToRead = Math.min(dataLeftToRead, fileSize);
				if (startPositon + bytesToRead > fileSize) {
					bytesToRead = fileSize - startPositon;
				}
				
				TraceFile traceFile = getTraceFile(currentFile);
				int blocksToRead = getContainersUsed(startPositon, bytesToRead, cacheBlockSize, (int) firstEntryBlock);
				for (long block = firstEntryBlock; block < firstEntryBlock + blocksToRead; block++) {
					if(!traceFile.hasState(block, TraceFile.BLOCK_EMPTY)){
						uncachedData = false;
						break;
					} else {
						emptyBlocks++;
					}
				}
				dataLeftToRead -= bytesToRead;
				startPositon = 0;

				if(currentFile >= (startFile + filesUsed - 1)){
					uncachedData = false;
				}
				
				currentFile++;
			}
			// Because fileSize is a multiple of cacheBlockSize, the absolute position gives the
			// same in-block offset as the in-file position. For example, position 5000, block 4096
			// and 3 empty blocks give min(size, 12288 - 904).
			long startInBlock = position % cacheBlockSize;
			// Return min of either fully uncached blocks or uncached data requested starting at position, since requested data may be at partial block offset
			return Math.min(size, (emptyBlocks * cacheBlockSize) - startInBlock);
		}
	}
	
	/**
	 * Write data to cache at given position
	 * 
	 * @param position Position to write at
	 * @param dataBuffer Buffer of data to write
	 * @throws DTSLException
	 */
	public void writeTraceData(long position, ByteBuffer dataBuffer) throws DTSLException{
		int dataLeftToWrite = dataBuffer.remaining();
		validateInputs(position, dataLeftToWrite);

		long startFile = getFirstContainer(position, fileSize);
		position -= (startFile * fileSize);
		int filesUsed = (int) ((position + dataLeftToWrite + fileSize - 1) / fileSize);
		for (long i = startFile; i < startFile + filesUsed; i++) {
			TraceFile traceFile = getTraceFile((int) i);
			
			int firstEntryBlock = getFirstContainer(position, cacheBlockSize);
			
			long bytesToWrite = Math.min(dataLeftToWrite, fileSize);
			if (position + bytesToWrite > fileSize) {
				bytesToWrite = fileSize - position;
			}
			
			int blocksToWrite = getContainersUsed(position, bytesToWrite, cacheBlockSize, firstEntryBlock); 
			ByteBuffer sliceOfData = dataBuffer.slice();
			sliceOfData.limit((int)bytesToWrite);
			// The blocks are marked BEING_WRITTEN before this returns, so readers see the data
			// through the queue right away, before the writer thread runs.
			Runnable newJob = traceFile.pendingWrite(firstEntryBlock, blocksToWrite, sliceOfData);
			asyncWrite(newJob);
			
			// The caller's buffer ends fully consumed, with its position at its limit.
			dataBuffer.position((int) (dataBuffer.position() + bytesToWrite));
			dataLeftToWrite -= bytesToWrite;
			position = 0;
		}
	}
	
	/**
	 * Get first quantum entry used for buffer, given start position and entry size
	 * @param position
	 * @param container
	 * @return First quantum entered used
	 */
	private int getFirstContainer(long position, long container){
		return (int) (position / container);
	}
	
	/**
	 * Get number of quantums used for buffer, given start position, buffer size and entry size
	 * 
	 * @param position
	 * @param size
	 * @param quantumSize
	 * @param firstQuantum
	 * @return
	 */
	private int getContainersUsed(long position, long size, long quantumSize, long firstQuantum){
		// This is ceil((position + size) / quantumSize) - firstQuantum. For example, position 100,
		// size 8000 and quantum 4096 give 12195 / 4096 - 0 = 2.
		return (int) (((position + size + quantumSize - 1) / quantumSize) - firstQuantum);
	}
	
	/**
	 * Calculates the reads that must be made in the cache or external source, based on the parameters that have been provided.
	 * 
	 * Note that the read sizes returned may requested more data than the size provided to this function, based on the cacheBlockSize
	 * that the cache was created with and alignments.
	 * 
	 * @param position Position of requested data
	 * @param size Size of requested data
	 * @param recommendedReadSize Recommended upper limit of read sizes (limit could otherwise be exceeded due to block alignment)
	 * @param traceDataAvailable Amount of trace data available
	 * @return List of reads to request
	 */
	public TupleList<Long,Long> calculateRequiredReads(long position, long size, long recommendedReadSize, long traceDataAvailable) {
		TupleList<Long,Long> requiredReads = new TupleList<Long,Long>();
		
		// Align requested position and size to include all blocks
		long adjustedStart = MiscUtils.roundDownToBlock(position, cacheBlockSize);
		long adjustedEnd = MiscUtils.roundUpToBlock(position + size, cacheBlockSize);
		if(adjustedEnd > traceDataAvailable){
			adjustedEnd = traceDataAvailable;
		}
		long adjustedBytesToRead = adjustedEnd - adjustedStart;
		
		// Calculate the required read, after aligning (note that this may result in the requested
		// read size exceeding the maximum requested read size, based on alignment with the cacheBlockSize
		long maxReadSize = MiscUtils.roundUpToBlock(recommendedReadSize, cacheBlockSize);
		// If traceDataAvailable is at or below the aligned start, the loop does not run and the
		// list is empty.
		while(adjustedBytesToRead > 0){
			long read = Math.min(adjustedBytesToRead, maxReadSize);
			requiredReads.add(new Tuple<Long, Long>(adjustedStart, read));
			adjustedBytesToRead -= read;
			adjustedStart += read;
		}
		
		return requiredReads;
	}
	
	/**
	 * Return trace file at given index
	 * 
	 * @param i
	 *            Index of requested trace file
	 * @return
	 */
	private TraceFile getTraceFile(int i) throws DTSLException {
		if (i < 0 || (maxFiles != -1L && i > maxFiles)) {
			throw new DTSLException(Messages.UNABLE_TO_GET_TRACE_FILE.format(i,
					maxFiles));
		}
		
		TraceFile traceFile = traceFiles.get(i);
		
		if (traceFile == null) {
			// Files are created on first use at their full fixed length. Block state, not file
			// content, decides what may be read.
			traceFile = new TraceFile(fileSize, i);
			traceFiles.put(i, traceFile);
		}
		return traceFile;
	}

	/**
	 * Clear all cached trace, deleting the backing files.
	 * 
	 */
	public void clearCachedTrace() {
		// The order matters. Syncing drains queued writes, and exit then stops the thread before
		// the files are deleted. Opening with "rw" creates a missing file, so a write that runs
		// after deletion would bring the file back.
		sync();
		
		if (writeThread != null) {
			writeThread.exit();
			writeThread = null;
		}
		
		for (TraceFile tf : traceFiles.values()) {
			File fileLocation = new File(tf.backingFile.getAbsolutePath());
			fileLocation.delete();
		}
		
		/* It is possible that we are the last using trace-* subdirectory of
		 * the cache directory.  Remove it if so.
		 */
		boolean shouldDelete = 
				Optional.ofNullable(traceDir).filter(File::exists).map(File::list).filter(l -> l.length == 0).isPresent();
		if (shouldDelete) {
			traceDir.delete();
		}
		
		traceFiles.clear();

	}

	void asyncWrite(Runnable job) {
		if (writeThread == null) {
			writeThread = new CacheWriteThread(); 
			writeThread.start();
		}
		writeThread.add(job);
	}
	
	public void sync() {
		if (writeThread != null) {
			writeThread.sync();
		}
	}
	
	/**
	 * Get the location of a trace file in the trace directory, marked for
	 * deletion on exit.
	 * 
	 * @param index
	 *            The index of the trace file
	 * @return Reference to trace file
	 */
	private File createTempTraceFile(long index) throws DTSLException {

		File traceFile = null;
		if (traceDir.exists()) {
			traceFile = new File(traceDir + File.separator + TRACE_FILE_NAME
					+ Long.toString(index));
			traceFile.deleteOnExit();
		} else {
			throw new DTSLException(Messages.UNABLE_TO_CREATE_TRACE_CACHE_FILE
					.format(TRACE_FILE_NAME + Long.toString(index)));
		}
		return traceFile;
	}

	/**
	 * Create temporary trace directory.
	 * 
	 * @return
	 */
	private File createTempTraceDir() throws DTSLException {
		File directory = null;
		try {			 
			File tmpDir = getCacheDir() ;
			if (!tmpDir.exists()) {
				Files.mkdirs(tmpDir);
			}
			directory = java.nio.file.Files.createTempDirectory(tmpDir.toPath(), "trace-").toFile();
			directory.deleteOnExit();
		} catch (IOException e) {
			throw new DTSLException(
					Messages.UNABLE_TO_CREATE_TRACE_CACHE_DIRECTORY.format(), e);
		}
		return directory;
	}
	
	/** Implementation hook so that tests can get their own cache dir */
	protected File getCacheDir() throws IOException {
		return JVMTempFolder.getJVMTempFolder();
	}

	/**
	 * Return number of files used for trace cache
	 * 
	 * @return
	 */
	public int getNumberOfFilesUsed() {
		return traceFiles.size();
	}

	public void setMaxBufferSize(long size) throws DTSLException {
		maxBufferSize = size;
		// Cached trace is dropped because existing files may lie outside the new range.
		clearCachedTrace();
		maxFiles = (maxBufferSize == -1L) ? 
				-1L : (maxBufferSize / fileSize);
	}
	
	/**
	 * Sets Cache parameters and clears previously cached trace.
	 * @param fileSize
	 * @param blockSize
	 * @throws DTSLException
	 */
	public void setCacheParameters(long fileSize, long blockSize) throws DTSLException{
		this.fileSize = fileSize;
		this.cacheBlockSize = blockSize;
		clearCachedTrace();
		validateSizes(this.cacheBlockSize, this.fileSize);
		maxFiles = (maxBufferSize == -1L) ? 
				-1L : (maxBufferSize / fileSize);
	}
	
	/**
	 * Check that both sizes are positive and the file size is a multiple of the block size
	 * @param blockSize 
	 * @param fileSize
	 * @throws DTSLException Thrown if block sizes are not valid
	 */
	private void validateSizes(long blockSize, long fileSize)
			throws DTSLException {
		if (fileSize <= 0 || blockSize <= 0 || fileSize%blockSize != 0) {
			throw new DTSLException(Messages.TRACE_CACHE_BAD_SIZES.format(blockSize, fileSize, 
					maxBufferSize));
		}
	}
}
