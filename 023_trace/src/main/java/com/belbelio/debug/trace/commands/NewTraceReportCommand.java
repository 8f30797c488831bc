/*
 * Decodes the trace captured between mStart and mEnd and writes every decoded record to a
 * TraceReporter. execute builds a reader and decoder, and the decoder feeds each record back
 * through addTraceRecord. When the source is ETMv4 with data trace and timestamping on, records
 * are not written straight away. They are held in three rolling windows, and flush sends the
 * middle window to the reporter after merging it with data trace that processETMv4DataTrace
 * decodes from a widened byte range. Progress and cancellation go through the shared
 * IUpdatableProgressMonitor, and updateProgress is throttled to once every 500 ms.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.DataTraceMerger;
import com.belbelio.debug.trace.decode.ITraceCollector;
import com.belbelio.debug.trace.decode.TraceCaptureAdapter;
import com.belbelio.debug.trace.decode.TraceDecoderAbstract;
import com.belbelio.debug.trace.decode.TraceDecoderETM4XData;
import com.belbelio.debug.trace.decode.TraceInstructionRecord;
import com.belbelio.debug.trace.decode.TraceReaderDTSLSource;
import com.belbelio.debug.trace.decode.TraceRecord;
import com.belbelio.debug.trace.decode.TraceRecordDataTrace;
import com.belbelio.debug.trace.decode.TraceRecordP0Key;
import com.belbelio.debug.trace.decode.TraceRecordTimestamp;
import com.belbelio.debug.trace.decode.exceptions.TraceDecodeIOException;
import com.belbelio.debug.trace.report.TraceReporter;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.ILongProgressTracker;
import com.belbelio.util.NullLongProgressTracker;
import com.belbelio.util.NumberUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receive trace records from a {@link NewAbstractTraceCommand} decoder pass
 * and output the decoded trace to file.
 */
public class NewTraceReportCommand extends NewAbstractTraceCommand implements ITraceCollector
{
	private TraceReporter mTraceReporter;
	/**
	 * Running count of indexed instruction records. It numbers each non-canceled instruction and
	 * is shown in progress messages.
	 */
	private long mIndex;

	private final long mStart, mEnd;
	private final IUpdatableProgressMonitor mProgressMonitor;
	final static int         BUFFER_LIMIT    = 0x40000;
	/**
	 * 0x40000 / 4 = 0x10000, so the reader chunk and the margin added to each side of the data
	 * trace decode range are both 65536 bytes.
	 */
	private final static long MAX_BUFFER_CHUNK = BUFFER_LIMIT/4;    // really the expected "window"

	private boolean mEnableETMv4DataTrace;
	private ArrayList<TraceRecord> mRecordBuffer = new ArrayList<TraceRecord>();
	/**
	 * Soft limit: a window is flushed only after it holds more than 50000 records and a
	 * NumberedSyncMarker arrives, so a window can grow past this count.
	 */
	private final static int MAX_RECORD_COUNT = 50000;

	public NewTraceReportCommand(TraceReporter traceReporter, long start, long end, 
										IUpdatableProgressMonitor progMon,
										IConnection connection, 
										IARMCoreTraceSource traceSource,
										ITraceCapture traceCapture,
										IExecutionContext executionContext
										)
	{
		super(false,
			  false,
			  false,
			  connection, traceSource, traceCapture, executionContext);
		
		this.mTraceReporter = traceReporter;
		this.mProgressMonitor = progMon;

		this.mStart = start;
		this.mEnd = end;
	}

	protected TraceDecodeStopException execute() throws DebugException
	{
		// Progress is counted in whole KiB. A range of 3000 bytes gives 2, and anything under 1024
		// bytes would give 0, so the floor of 1 keeps the monitor total non-zero.
		mTotalK = Math.max((int)((mEnd-mStart)/1024), 1);
		mProgressMonitor.start(mTotalK);

		initialize();

		mEnableETMv4DataTrace = false;	// TODO: enable via preference setting?
		IARMCoreTraceSource ts = getTraceSource();
		// Data trace merging needs all three: an ETMv4 source, data trace enabled and timestamping
		// enabled. Otherwise records go straight to the reporter.
		if ( ts instanceof IETMv4TraceSource &&
			 ((IETMTraceSource)ts).dataTraceEnabled() &&
			 ts.timestampingEnabled() )
		{
			mEnableETMv4DataTrace = true;
		}
		mIndex = 0;
		mStartTime = System.currentTimeMillis();
		// Putting the last update 100 s in the past makes the first updateProgress call pass its
		// 500 ms check at once.
		mLastUpdate = mStartTime - 100000;
		mKDone = 0;

		// initial buffer window
		long s = mStart;
		// The first window is capped at BUFFER_LIMIT; for example mStart 0 and mEnd 1000000 give a
		// window of 0 to 262144.
		long e = Math.min(s + BUFFER_LIMIT, mEnd);

		mBufferStart = s;
		mBufferEnd = e;

		// The decoder delivers every record it decodes back to this object's addTraceRecord.
		mDecoder = TraceDecoderAbstract.create(this, this, getTraceSource(), getTargetArchitecture());
		mDecoder.needsPC();

		TraceDecodeStopException stop = null;

		try
		{
			// technically we don't need this for this path, but if we do a full decode on this trace stream (say for data trace analysis),
			// then bad lossy data could cause an unnecessary overflow.
			ILongProgressTracker monitor = new NullLongProgressTracker()
			{
				@Override
				public boolean isCanceled() { return mProgressMonitor.isCancelled(); }
			};
			// The reader covers the whole requested range, and its cancellation check follows the
			// progress monitor.
			mReader = new TraceReaderDTSLSource(mStart, mEnd, ts.getStreamID(), new TraceCaptureAdapter(mTraceCapture), monitor, MAX_BUFFER_CHUNK);
		}
		catch (DTSLException | TraceDecodeBufferException ex)
		{
	        log(ex);
	        // A failure to build the reader is returned as the stop result rather than thrown, so
	        // callers handle it like any other decode end.
	        return new TraceDecodeIOException(new IOException(ex));
		}

		// decode the trace storing the data trace records
		stop = mDecoder.decodeTrace(mReader, this);
		
		try
		{
			// Two flushes are needed to drain the rolling windows. The first writes the middle
			// window and moves the final records into it. The second writes those final records,
			// which would otherwise never reach the reporter. With data trace off, both calls do
			// nothing.
			flush();	// what's left
			flush();	// what's left
		}
		catch (TraceDecodeIOException ex)
		{
	        log(ex);
	        return ex;
		}
		catch (TraceDecodeStopException ex)
		{
	        // A stop raised while flushing is only logged, and the decoder's own stop result is
	        // still returned.
	        log(ex);
		}

		return stop;
	}

	@Override
	public void addTraceRecord(TraceRecord traceRecord) throws TraceDecodeStopException
    {
        // Throwing here ends the decode pass from inside the decoder's callback.
        if (mProgressMonitor.isCancelled()) { throw new TraceDecodeCanceledByUserException(); }

    	// for UI progress
    	updateProgress();

    	// if this is a traceInstructionRecord and not subsequent lines of a multi-line
    	if (traceRecord.isInstruction())
    	{
	    	TraceInstructionRecord traceInstructionRecord = traceRecord.getTraceInstructionRecord(); 
	    	// Canceled instruction records get no index and do not advance mIndex.
	    	if (!traceInstructionRecord.isCanceled())
	    	{
	    		// essential to generate references to the entry
	    		traceInstructionRecord.setIndex((int) mIndex++);
	    	}
    	}

		try
		{
			if (mEnableETMv4DataTrace)
			{
				// only if a big enough chunk
				if (mRecordBuffer.size() > MAX_RECORD_COUNT)
				{
					// Windows are cut only at numbered sync markers, so each window begins on a
					// marker that the merge can align on.
					if (traceRecord instanceof TraceRecordDataTrace.NumberedSyncMarker)
					{
						flush();
					}
				}
				mRecordBuffer.add(traceRecord);
			}
			else
			{
				mTraceReporter.addTraceRecord(traceRecord);
			}
		}
		catch (FileNotFoundException ex_ignore)
		{
			// "Unable to open (file exists) or create (permissions, space) log file. ";
			throw new TraceDecodeIOException(ex_ignore);
		}
		catch (IOException ex)
		{
			// Both IO cases are wrapped the same way. execute returns this type as a
			// TraceDecodeStopException, so the decoder sees it as a stop.
			throw new TraceDecodeIOException(ex);
		}
    }

	/**
	 * Byte range of the capture that processETMv4DataTrace decodes for data trace; flush updates
	 * both ends.
	 */
	private long mBufferStart;
	private long mBufferEnd;
	private TraceDecoderAbstract mDecoder;
	private TraceReaderDTSLSource mReader;
	private long mLastUpdate;
	private long mStartTime;
	private int mKDone;
	private int mTotalK;


	private void updateProgress()
	{
		long now = System.currentTimeMillis();
		// Throttles monitor updates to at most one every 500 ms, however many records arrive.
		if (now - mLastUpdate >= 500)
		{
			long approximateBufferPosition = mReader.getApproximateBufferPosition();
			mLastUpdate = now;
			// progress is based on what's been read rather than processed
			// important for big buffers
			int newKDone = (int)((approximateBufferPosition-mStart)/1024);
			int work = newKDone - mKDone;
			if (work > 0)
			{
				mProgressMonitor.increment(work);
				mKDone += work;
			}
			long elasped = now - mStartTime;
			IFormattedMessage msg;
			if ((elasped > 1000) && mKDone > 0 )
			{
				// Linear estimate: with mTotalK 100, mKDone 25 and 2000 ms elapsed, (100 - 25) *
				// 2000 / 25 = 6000 ms remain.
				long timeLeft = (mTotalK-mKDone) * elasped/mKDone;
				String time = NumberUtils.formatMillisecondsNoDays(timeLeft);
				msg = Messages.INST_OUT_REMAIN.format(NumberUtils.formatSize(mIndex), time);
			}
			else
			{
				msg = Messages.INST_OUT.format(NumberUtils.formatSize(mIndex));
			}
			mProgressMonitor.message(msg);
		}
	}

	/**
	 * A holds the window before last, B the previous window, and mRecordBuffer the one being
	 * filled. The positions hold the reader offsets recorded at earlier flushes.
	 */
	private ArrayList<TraceRecord> mRecordBufferA = new ArrayList<TraceRecord>();
	private ArrayList<TraceRecord> mRecordBufferB = new ArrayList<TraceRecord>();
	private long mBufferPositionA;
	private long mBufferPositionB;

	private void flush() throws TraceDecodeIOException, TraceDecodeStopException
	{
		if (mEnableETMv4DataTrace)
		{
			try
			{
				long approximateBufferPosition = mReader.getApproximateBufferPosition();
				// The current window ends wherever the reader has got to when this flush runs.
				mBufferEnd = approximateBufferPosition;

				//  merge data from B(N-2), B(N-1) & B(N)
				if (!mRecordBufferB.isEmpty()) // avoid first pass
				{
					// Only B is emitted in full. Its neighbours add just sync markers and dummy
					// timestamp and P0 key records, which give the merge context across the window
					// edges.
					ArrayList<TraceRecord> out = new ArrayList<TraceRecord>();
					
					out.addAll(filter(mRecordBufferA));
					out.addAll(mRecordBufferB);
					out.addAll(filter(mRecordBuffer));
					
					processETMv4DataTrace((IETMv4TraceSource)getTraceSource(), out);

					for (TraceRecord traceRecord : out)
					{
						mTraceReporter.addTraceRecord(traceRecord);
					}			
				}
			
				// roll to next buffer
				mBufferStart = mBufferPositionA;
				mBufferPositionA = mBufferPositionB;
				mBufferPositionB = mBufferEnd;
				mRecordBufferA = mRecordBufferB;
				mRecordBufferB = mRecordBuffer;
				mRecordBuffer = new ArrayList<TraceRecord>();
			}
			catch (IOException ex)
			{
				throw new TraceDecodeIOException(ex);
			} 
			catch (DTSLException dTSLException)
			{
				// A DTSL failure while reading source settings is turned into a stop exception,
				// which ends the pass.
				@SuppressWarnings("serial")
				TraceDecodeStopException stop = new TraceDecodeStopException(dTSLException) 
				{
				};
				throw stop;
			}
		}
	}

	/**
	 * Keeps data sync markers as they are and replaces timestamp and P0 key records with dummies
	 * made by constructDummy. All other records are dropped.
	 */
	private static ArrayList<TraceRecord> filter(ArrayList<TraceRecord> in)
	{
		ArrayList<TraceRecord> out = new ArrayList<TraceRecord>();
		for (TraceRecord traceRecord : in)
		{
			if (traceRecord instanceof TraceRecordDataTrace.DataSyncMarker)
			{
				out.add(traceRecord);
			}
			else if (traceRecord instanceof TraceRecordTimestamp)
			{
				TraceRecordTimestamp timestampRecord = (TraceRecordTimestamp) traceRecord;
				out.add(timestampRecord.constructDummy());
			}
			else if (traceRecord instanceof TraceRecordP0Key)
			{
				TraceRecordP0Key traceRecordP0Key = (TraceRecordP0Key) traceRecord;
				out.add(traceRecordP0Key.constructDummy());
			}			
		}
		
		return out;
	}

	private void processETMv4DataTrace(final IETMv4TraceSource ts, final ArrayList<TraceRecord> iTrace) throws DTSLException
	{
		int numP0Keys = ts.getNumP0Keys();
		int dataStreamID = ts.dataStreamID();
		
		// buffer overlap
		long s = mBufferStart;
		long e = mBufferEnd;

		// Widen the range by 65536 bytes on each side, clamped to the capture. For example, 100000
		// to 300000 in a 320000 byte capture becomes 34464 to 320000.
		s = Math.max(s - MAX_BUFFER_CHUNK, 0);
		long buffercaptureSize = mTraceCapture.getCaptureSize(); 
		e = Math.min(e + MAX_BUFFER_CHUNK, buffercaptureSize);

		long captureSize = e - s;
		// if there's something to process
		if (captureSize > 0)
		{
			final ArrayList<TraceRecord> dTrace = new ArrayList<TraceRecord>();
	
			try
			{
				// This reader has no progress monitor, so the data trace pass cannot be cancelled
				// from the UI.
				TraceReader tr = new TraceReaderDTSLSource(s, s+captureSize, dataStreamID, new TraceCaptureAdapter(mTraceCapture), null, MAX_BUFFER_CHUNK);
	
				// make a decoder to process a trace snippet
				TraceDecoderETM4XData traceDecoder = new TraceDecoderETM4XData(tr, ts);
	
				ITraceCollector data = new ITraceCollector()
				{
					@Override
					public void addTraceRecord(TraceRecord traceRecord) throws TraceDecodeStopException
					{
						dTrace.add(traceRecord);
					}				
				};
	
				traceDecoder.process(data);
			}
			catch (TraceDecodeStopException stop_ignore) // get here on End of Stream (internal) exception
			{
				// pass
			}
			catch (Exception exception) // anything else
			{
				// Any other decode error is logged, and the merge still runs with whatever data
				// records were collected.
				log(exception);
			}
	
			// do the merge
			try
			{
				// The merge is told it is at the true start of the trace only when the range
				// begins at offset 0 and the capture has not wrapped.
				boolean atStartOfBuffer = (s == 0) && !mTraceCapture.hasWrapped();
				ArrayList<TraceRecord> mergedTrace = (new DataTraceMerger(iTrace, dTrace, numP0Keys)).mergeTrace(atStartOfBuffer);
			
				// replace in place, so the caller's reference sees the merged trace
				iTrace.clear();
				iTrace.addAll(mergedTrace);
			}
			catch (Exception exception)
			{
				// If the merge fails, it is logged and the records passed in are reported
				// unmerged.
				log(exception);
			}
		}
	}
}
