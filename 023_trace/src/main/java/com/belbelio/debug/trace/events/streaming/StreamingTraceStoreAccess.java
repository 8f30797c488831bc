package com.belbelio.debug.trace.events.streaming;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.trace.events.IStreamingTraceStoreListener;
import com.belbelio.debug.trace.events.ITraceStore;
import com.belbelio.io.Files;
import com.belbelio.io.JVMTempFolder;
import com.belbelio.util.Tuple;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of the {@link ITraceStore} interface for catching non-associated external trace.
 * <p>
 * Trace is captured in reasonable-sized buffers, to reduce file access, with a managed thread to do writes to disk.
 * Trace and our buffered trace are classed by the ID assigned to it by the programmer.
 * 
 */
public class StreamingTraceStoreAccess implements ITraceStore {

	/** Buffer size that the streaming trace file 'rolls-over' at; also the largest chunk written at once */
	private final int TRACE_FILE_SIZE = 1 * 1024 * 1024;
	/** Name for use in constructing single-id files */
	private final String EVENT_TRACE = "event_trace";
	
	private final IStreamingTraceCapture streamingTraceCapture;
	
	/** The LockingTraceFile associated with each stream ID.
	 * <p>
	 * Ensures that read and write requests are thread safe by blocking overlapping transactions.
	 */
	private Map<Integer, LockingTraceFile> idTraceMap = new ConcurrentHashMap<>();
	
	/** Listeners with the ID of streams that they are subscribed to */
	private Map<Integer, Set<IStreamingTraceStoreListener>> listeners = new HashMap<>();
	
	/** Internal listener that translates calls to writes that this class processes */
	private TraceTrackingListener traceTrackListener;
	
	/** Single-threaded executor service that performs the writes to streams */
	private ExecutorService exService;
	
	private File traceDirectory;

	/**
	 * Catches streams from external trace.
	 * 
	 * @param streamingTraceCapture Source of external trace data
	 */
	public StreamingTraceStoreAccess(IStreamingTraceCapture streamingTraceCapture) {
		this.streamingTraceCapture = streamingTraceCapture;
		// A single thread serializes all writes, so each file's write position is never updated
		// concurrently and chunks keep their arrival order.
		exService = Executors.newSingleThreadExecutor();
		// The map is still empty here, so no capture listener is registered until the first
		// subscribe.
		refreshTraceListener();
	}

	/** Add a stream ID to accept and buffer in external trace */
	private synchronized void addStreamID(int streamID) throws DTSLException {
		// Created lazily and only once, because this method is synchronized. Every stream's file
		// shares this directory.
		if (traceDirectory == null) traceDirectory = createNewTraceDirectory();
		// putIfAbsent keeps an existing file and its buffered trace. The new instance is discarded
		// and touches nothing on disk.
		idTraceMap.putIfAbsent(streamID,
				new LockingTraceFile(EVENT_TRACE, streamID, TRACE_FILE_SIZE, traceDirectory));
	}

	/**
	 * Blocking read via a reader for the given stream ID, filling {@code dest}.
	 */
	@Override
	public void read(int streamID, long position, byte[] dest) throws DTSLException {
		// Throws unless some subscribe call has added this stream ID.
		final LockingTraceFile t = getTraceFile(streamID);
		t.readTraceFile(position, dest);
	}
		
	/**
	 * Write for the given trace stream ID; stops further writes if it fails
	 * 
	 * @return ta: start of buffered trace, tb: end of buffered trace, or null on failure
	 */
	private Tuple<Long, Long> write(int streamID, byte[] captureData) {
		try {
			return getTraceFile(streamID).writeTraceFile(captureData);
		} catch (DTSLException e) {
			// One failed write stops all later writes for every stream; dispatchWrite checks
			// isShutdown. Returning null suppresses the notification.
			exService.shutdownNow();
			return null;
		}
	}
	
	/** Clears the current buffered trace. 
	 * Keeps the current listeners that each atbID may have */
	public synchronized void clearTrace() {
		for(int id: idTraceMap.keySet()) {
			final LockingTraceFile backingTrace = idTraceMap.get(id);
			backingTrace.clear();
		}
	}
	
	/** Once we shutdown, we should remove the trace files and our trace listener */
	public void shutdown() {
		for(int id : idTraceMap.keySet()) {
			final LockingTraceFile backingFile = idTraceMap.get(id);
			backingFile.deleteFile();
		}
		idTraceMap.clear();
		
		streamingTraceCapture.removeStreamingTraceListener(traceTrackListener);
		exService.shutdownNow();

		if (traceDirectory != null && traceDirectory.exists()) {
			final String[] traceFiles = traceDirectory.list();
			// list() returns null on an I/O error. The directory is removed only when it is known
			// to be empty.
			if (traceFiles != null && traceFiles.length == 0) {
				traceDirectory.delete();
			}
		}
	}
	
	/** Gets the trace file associated with the atbID, throwing exception if it cannot be found */
	private LockingTraceFile getTraceFile(int atbID) throws DTSLException {
		final LockingTraceFile t = idTraceMap.get(atbID);
		if (t == null) {
			throw new DTSLException(Messages.UNABLE_TO_GET_TRACE_FILE_FOR_ID.format(new Object[]{Integer.valueOf(atbID)}));
		}
		return t;
	}
	
	/** Notifies the listeners that there ID has new data */
	private void notifyListenersOfWrite(int streamID, long traceStart, long traceEnd) {
		// Holding the lock keeps subscribe/unsubscribe from changing the sets during iteration.
		// Callbacks run on the executor thread.
		synchronized(listeners) {
			for(Map.Entry<Integer, Set<IStreamingTraceStoreListener>> l: listeners.entrySet()) {
				/* Only notify listeners subscribed to this stream */
				if(streamID == l.getKey().intValue())
					for(IStreamingTraceStoreListener listener: l.getValue()) {
						listener.notify(streamID, traceStart, traceEnd);
					}
			}
		}
	}
	
	/** Notifies all listeners of a new message */
	private void notifyListenersOfMessage(IStreamingTraceListener.StreamingTraceMessage message) {
			synchronized(listeners) {
			for(Map.Entry<Integer, Set<IStreamingTraceStoreListener>> l: listeners.entrySet()) {
				for(IStreamingTraceStoreListener listener: l.getValue()) { 
					listener.message(message);
				}
			}
		}
	}
	
	/**
	 * Creates a temporary directory to use when creating streaming trace files
	 * @attention It is caller's responsibility to ensure that directory is only created once
	 * @throws DTSLException
	 */
	private File createNewTraceDirectory() throws DTSLException {
		File directory = null;
		try {
			final File tmpDir = getTmpDir();
			if (!tmpDir.exists()) Files.mkdirs(tmpDir);
			// createTempDirectory gives each instance a unique directory named with the
			// "event_trace-" prefix.
			directory = java.nio.file.Files.createTempDirectory(tmpDir.toPath(), EVENT_TRACE + "-").toFile();
			directory.deleteOnExit();
			return directory;
		} catch (IOException e) {
			throw new DTSLException(Messages.COULD_NOT_CREATE_STREAMING_TRACE_DIRECTORY.format(new Object[0]), e);
		}
	}

	/** Get the target directory for trace files */
	protected File getTmpDir() throws IOException {
		return JVMTempFolder.getJVMTempFolder();
	}

	/** Updates the trace listener with the ids we are interested in */
	private void refreshTraceListener() {
		// The old listener is removed first, so at most one listener from this store stays
		// registered with the capture.
		if (traceTrackListener != null) {
			streamingTraceCapture.removeStreamingTraceListener(traceTrackListener);
		}

		final Set<Integer> streamIDs = idTraceMap.keySet();
		if (streamIDs.isEmpty()) {
			// No listeners, so nothing to track
		} else {
			// Listeners available, start monitoring
			traceTrackListener = new TraceTrackingListener();
			streamingTraceCapture.addStreamingTraceListener(traceTrackListener, streamIDs);
		}
	}

	/**
	 * Dispatch a write to the executor thread, in chunks of at most the trace file size
	 * @param data
	 */
	private void dispatchWrite(int streamID, ByteBuffer data) {
		if (!exService.isShutdown()) {
			// The buffer is consumed later on the executor thread, after traceData has returned.
			exService.submit(() -> {
					while(data.hasRemaining()) {
						int remaining = data.remaining();
						// Chunks are capped because writeTraceFile rejects anything over the file
						// size. For example, 2.5 MiB becomes writes of 1 MiB, 1 MiB and 0.5 MiB.
						int thisWrite = Math.min(remaining, TRACE_FILE_SIZE);
						byte[] buffer = new byte[thisWrite];
						data.get(buffer);
						
						final Tuple<Long, Long> traceRange = write(streamID, buffer);
						if (traceRange != null) {
							notifyListenersOfWrite(streamID, traceRange.ta, traceRange.tb);
						}
					}
			});
		}
	}
	
	/**
	 * Captures trace data where it is associated.
	 * 
	 * Passes data to {@link #dispatchWrite(int, ByteBuffer)} which in turn notifies listeners for {@code ta} and {@code tb}.
	 * 
	 *
	 */
	private class TraceTrackingListener implements IStreamingTraceListener {
		@Override
		public void triggerRunLengthDone() throws DTSLException {
			// Nothing to do
		}

		@Override
		public void traceData(ITraceCapture captureSource, int streamID, ByteBuffer data) {
			dispatchWrite(streamID, data);
		}

		@Override
		public void message(ITraceCapture captureSource, StreamingTraceMessage message) {
			notifyListenersOfMessage(message);
		}
	}


	@Override
	public void subscribe(int atbID, IStreamingTraceStoreListener listener) throws DTSLException {
		synchronized (listeners) {
			// The stream's file must exist before refreshTraceListener, so the new ID is included
			// in the capture subscription.
			if (!idTraceMap.containsKey(atbID)) {
				addStreamID(atbID);
			}

			Set<IStreamingTraceStoreListener> atbListeners = listeners.get(atbID);
			if (atbListeners == null)
				atbListeners = new HashSet<>();

			atbListeners.add(listener);
			listeners.put(atbID, atbListeners);

			refreshTraceListener();
		}
	}

	@Override
	public void unsubscribe(int atbID, IStreamingTraceStoreListener listener) {
		synchronized (listeners) {
			Set<IStreamingTraceStoreListener> atbListeners = listeners.get(atbID);
			if (atbListeners == null)
				return;

			// The stream's file and ID are kept even when no listeners remain, so capture for that
			// stream continues.
			atbListeners.remove(listener);
			listeners.put(atbID, atbListeners);

			refreshTraceListener();
		}
	}
}
