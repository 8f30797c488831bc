package com.belbelio.debug.trace.events.streaming;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Tuple;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages a single buffered-writing trace file.
 * 
 * Enforces thread-safe reading and writing from a file by allowing
 * threads to asynchronously read and write to the file. 
 * 
 * Reading is done by registering starting positions, so that writes
 * wait before overwriting a region that is still being read.
 */
public class LockingTraceFile {
	
	/** Underlying trace file */
	private File backingFile;
	
	/** Folder in which backing file is stored */
	private File traceDirectory;
	
	/** Human-readable name for trace file */
	private String name;
	
	/** ID of the stream data to be written 
	 */
	private int streamID;
		
	/** Size at which to perform buffered writing */
	private int traceFileSize;

	/** Position 'file pointer' that the trace file is currently at */
	private int fileWritePosition;
	
	/** Thread-locking logic to ensure starts and ends of buffered trace file is properly recorded */
	private FileLock lock;
	
	/** Class to prevent reads of regions in the file that may be overwritten
	 *  after a write. 
	 */
	private static class FileLock{
		/**
		 * A list rather than a set, so two reads at the same start are both recorded, and
		 * unregistering one leaves the other in place.
		 */
		private List<Long> readStarts = new ArrayList<Long>();
		/**
		 * traceStart and traceEnd are absolute trace positions, not file offsets; after any write,
		 * traceEnd - traceStart is at most traceFileSize.
		 */
		private long traceStart = 0;
		private long traceEnd = 0;
		
		private final int traceFileSize;
		
		public FileLock(int fileSize) {
			this.traceFileSize = fileSize;
		}
		
		/**
		 * Send the trace start forward if the written data will rollover
		 * @param delta The amount to update the start
		 */
		public synchronized void moveStart(long delta) {
			// The window keeps only the last traceFileSize bytes. With size 1048576, traceEnd
			// 1048000 and delta 1000, newStart becomes 424.
			if(traceEnd + delta > traceFileSize) {
				/* If we would write past the end, reduce size */
				long newStart = (traceEnd + delta) - traceFileSize; 
				
				/* If their is an overlapping read, wait for it to complete */
				while(overlaps(newStart, readStarts)) {
					try {
						// wait() releases this monitor, so unregisterRead can run; an interrupt
						// restores the interrupt status and abandons the write.
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IllegalStateException(e);
					}
				}
				traceStart = newStart;
			}
		}
		
		/**
		 * Update the end of the trace file.
		 * 
		 * @param delta The amount the end of the trace file has moved
		 * 
		 * @return Pair of long {@code (traceStart, traceEnd)} which represents the current
		 *         buffered area of data. Use with {@link LockingTraceFile#readTraceFile(long, byte[])}
		 */
		public synchronized Tuple<Long, Long> moveEnd(long delta) {
			// Called only after the bytes are on disk, so a reader cannot register a range that
			// has not been written yet.
			traceEnd += delta;
			return Tuple.getInstance(traceStart, traceEnd);
		}
		
		/**
		 * Registers a read starting at {@code readStart}, so that writes do not move
		 * the trace start past it until it is unregistered. Calls to this method must have
		 * the read range within the range of the current buffered portion of the file. 
		 * @param readStart
		 * @param size
		 * @throws DTSLException If the read range is outside the buffered portion of the file
		 */
		public synchronized void registerRead(long readStart, long size) throws DTSLException {
			// A read must lie wholly in [traceStart, traceEnd]. Once registered, its start pins
			// traceStart until unregisterRead.
			if (readStart < traceStart || (readStart + size) > traceEnd) {
				throw new DTSLException(Messages.TRACE_READ_OUT_OF_RANGE.format(new Object[]{HexNumberHelper.toHexString(readStart), HexNumberHelper.toHexString(readStart + size), HexNumberHelper.toHexString(traceStart), HexNumberHelper.toHexString(traceEnd)}));
			}
			readStarts.add(readStart);
		}

		/**
		 * Removes one matching entry. notify() wakes a single waiter, which is the writer blocked
		 * in moveStart.
		 */
		public synchronized void unregisterRead(long readPos) {
			readStarts.remove(Long.valueOf(readPos));
			notify();
		}
		
		/**
		 * Not synchronized itself; it is only called from moveStart, which already holds the
		 * monitor.
		 */
		public boolean overlaps(long newStart, List<Long> readStarts2) {
			for(Long r: readStarts2) {
				if (r < newStart) return true;
			}
			return false;
		}
	};
	
	/**
	 * Creates a new locking trace file in the trace directory with the given
	 * file name.
	 * 
	 * @param name Human-readable name of the trace file, used to name the backing trace files
	 * @param id Unique ID for the trace file, used to read/write to the correct buffered location
	 * @param traceFileSize Maximum size of file to be written to after which buffered writing will occur
	 * @param traceDirectory Directory in which the backing trace file will be placed
	 * @throws DTSLException
	 */
	public LockingTraceFile(String name, int id, int traceFileSize, File traceDirectory) throws DTSLException{

		this.name = name;
		streamID = id;
		// The backing file is a fixed-size ring: absolute trace positions grow without limit, and
		// position % traceFileSize is the byte offset inside the file.
		this.traceDirectory = traceDirectory;
		this.traceFileSize = traceFileSize;
		fileWritePosition = 0;
		backingFile = createNewTempFile();
		lock = new FileLock(traceFileSize);
	}

	private File createNewTempFile() throws DTSLException {
		File tmpFile = null;
		try {
			if (traceDirectory.exists()) {
				// Nothing is created on disk here. The file appears on the first "rw" open in
				// write(). If the directory does not exist, this throws.
				tmpFile = new File(traceDirectory + File.separator + name + "_" + Long.toString(streamID));
				tmpFile.deleteOnExit();
			} else {
				throw new IOException(traceDirectory.getPath());
			}
			return tmpFile;
		} catch (Exception e) {
			throw new DTSLException(Messages.COULD_NOT_CREATE_STREAMING_TRACE_FILE.format(new Object[]{this.name + "_" + Long.toString(streamID)}), e);
		}
	}
	
	/** Clears the current trace file from this trace store */
	public void clear() {
		deleteFile();
		backingFile = new File(traceDirectory + File.separator + name + "_" + Long.toString(streamID));
		backingFile.deleteOnExit();
		fileWritePosition = 0;
		// A fresh lock resets start and end to 0 to match the emptied file.
		lock = new FileLock(traceFileSize);
	}
	
	/** Deletes the file on disk */
	public void deleteFile() {
		final File fileLocation = backingFile.getAbsoluteFile();
		fileLocation.delete();
	}
	
	/** Internal write */
	private void write(int position, ByteBuffer buf) throws DTSLException {
		try (RandomAccessFile file = new RandomAccessFile(backingFile, "rw")){
			file.seek(position);
			file.getChannel().write(buf);
		} catch (IOException ioe) {
			throw new DTSLException(Messages.WRITING_TRACE_FAILED.format(new Object[0]), ioe);
		}
	}
	
	/** Internal read */
	private void read(long position, byte[] b, int off, int len) throws DTSLException {
		try (RandomAccessFile traceFile = new RandomAccessFile(backingFile, "r")) {
			traceFile.seek(position);
			traceFile.readFully(b, off, len);
		} catch (IOException ioe) {
			throw new DTSLException(Messages.READING_TRACE_FAILED.format(new Object[0]), ioe);
		}
	}
	
	/**
	 * Reads buffered trace starting at the given absolute position into {@code data}.
	 * @param position Absolute position of the trace to read
	 * @param data The buffer to fill with trace data
	 * @throws DTSLException 
	 */
	public void readTraceFile(long position, byte[] data) throws DTSLException {
		final byte[] wantedData = data;

		lock.registerRead(position, wantedData.length);
		try {
			/* The given position is just an absolute file position.
			 * In order to support buffered trace capture (files that rollover), we actually want
			 * the real position within the file */
			int actualPosition = (int)(position % traceFileSize);
			
			/* First read up to either the end of the file, or the end of the data chunk */
			final int bytesBeforeWrap = Math.min(wantedData.length, traceFileSize - actualPosition);
			
			/* Now read the rest of the data, assuming that there is more data than we have
			 * read yet */
			final int bytesAfterWrap = wantedData.length - bytesBeforeWrap;

			/* Read everything from 'actualPosition' up to end of the backing file */
			if(bytesBeforeWrap > 0)
				read(actualPosition, wantedData, 0, bytesBeforeWrap);
			
			/* Read rest of data from start of the backing file */
			if(bytesAfterWrap > 0)
				read(0, wantedData, bytesBeforeWrap, bytesAfterWrap);
		} finally {
			// Uses the same position as registerRead. If registerRead throws, the try is never
			// entered, so nothing is unregistered.
			lock.unregisterRead(position);
		}
	}
		
	/**
	 * Writes the data to the buffered trace file, wrapping around to the
	 * start of the file when the end is reached.
	 * 
	 * @param data
	 * @returns the start the end of the buffered trace file 
	 * @throws DTSLException 
	 */
	public Tuple<Long, Long> writeTraceFile(byte[] data) throws DTSLException {
		// A chunk larger than the file would overwrite its own first bytes, so it is rejected.
		if (data.length > traceFileSize) throw new IllegalArgumentException();
		// Must run before any bytes are written, so readers of the region about to be overwritten
		// finish first.
		lock.moveStart(data.length);
		
		final ByteBuffer bufferThisWrite = ByteBuffer.wrap(data);
		final int dataLength = bufferThisWrite.capacity() - 0;
		
		// fileWritePosition may equal traceFileSize. Then nothing fits before the wrap, and the
		// whole chunk goes to offset 0.
		final int bytesAvailableBeforeWrap = traceFileSize - fileWritePosition;
		
		/* First write up to the end of the file */
		final int bytesBeforeWrap = Math.min(dataLength, bytesAvailableBeforeWrap);
		final int bytesAfterWrap = dataLength-bytesBeforeWrap;

		if(bytesBeforeWrap > 0) {
			// A read-only view with a reduced limit makes the channel write only the first part.
			// Its position is then copied back to the source buffer.
			final ByteBuffer beforeWrap = bufferThisWrite.asReadOnlyBuffer();
			beforeWrap.limit(bufferThisWrite.position() + bytesBeforeWrap);
			write(fileWritePosition, beforeWrap);
			bufferThisWrite.position(beforeWrap.position());
			fileWritePosition += bytesBeforeWrap;
		}

		/* Now write the rest of the data to the start of the file, assuming that there is more data than we have sent yet */
		if (bytesAfterWrap > 0) {
			final ByteBuffer afterWrap = bufferThisWrite.asReadOnlyBuffer();
			afterWrap.limit(bufferThisWrite.position() + bytesAfterWrap);
			write(0, afterWrap);
			bufferThisWrite.position(afterWrap.position());
			// After wrapping, the next write continues directly after the bytes just placed at the
			// start of the file.
			fileWritePosition = bytesAfterWrap;
		}

		// Returns the window after this write, for listeners to pass back into readTraceFile.
		return lock.moveEnd(data.length);
	}

	public int getTraceFileSize() {
		return traceFileSize;
	}
}
