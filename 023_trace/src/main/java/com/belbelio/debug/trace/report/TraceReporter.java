/*
 * Writes filtered trace records as delimited text, spreading the formatting over a thread pool
 * while one writer thread keeps the output in order. addTraceRecord gathers accepted records into
 * batches of 1000. Each batch or header row is submitted as a task and its Future is queued, so
 * the writer thread takes results in submission order and waits on each before writing it through
 * Tracker. Tracker moves to numbered files when the size limit is reached. A failure in any thread
 * is kept in the shared volatile mException and rethrown to the caller on the next writeHeaders or
 * addTraceRecord. Call start so the queue drains, then add records, then close, or call die to
 * abandon the output.
 */
package com.belbelio.debug.trace.report;

import com.belbelio.debug.trace.decode.TraceFilter;
import com.belbelio.debug.trace.decode.TraceRecord;
import com.belbelio.util.NumberUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class TraceReporter
{

	private static final String TAB = "\t"; //$NON-NLS-1$
	private static final String COMMA = ","; //$NON-NLS-1$
	private static final String TWO_QUOTES = "\"\""; //$NON-NLS-1$
	private static final String QUOTE = "\""; //$NON-NLS-1$
	/**
	 * Set only for TSV and CSV; for any other format it is null.
	 */
	final String mDelimiter;
	private final OutputFormat mExportFormat;
	final List<ExportColumns> mToExport;
	/**
	 * Written by the writer thread and read by the caller and worker threads, hence volatile; the
	 * I/O or formatting failure that stops the writer lands here.
	 */
	volatile IOException mException = null;
	private final Set<TraceFilter> mFilters;
	private final TextWriter mTextWriter;
	final String mNewLine;
	private static final int TRACE_RECORDS = 1000;
	/**
	 * The batch being filled. Once submitted it belongs to its RecordProcessor, so addTraceRecord
	 * allocates a fresh array instead of reusing this one.
	 */
	private TraceRecord[] mTraceRecords = new TraceRecord[TRACE_RECORDS];
	private int mIndex = 0;

	/**
	 * Holds at most 100 pending results in submission order. When it is full the caller waits,
	 * which limits how far formatting can run ahead of writing.
	 */
	final BlockingQueue<Future<byte[]>> mWorkQueue = new LinkedBlockingQueue<>(100);
	private final ExecutorService mExecutor;
	
	/**
	 * @return exception previously thrown
	 */
	public Exception getException()
	{
		return mException;
	}
	
	/**
	 * Construct the export writer
	 * 
	 * @param file
	 * @param exportFormat
	 * @param toExport
	 * @param filters
	 * @param splitFileSize
	 * @throws FileNotFoundException
	 */
	public TraceReporter(File file, OutputFormat exportFormat,
			List<ExportColumns> toExport, Set<TraceFilter> filters, long splitFileSize) throws FileNotFoundException
	{
		this.mFilters = filters;
		this.mTextWriter = new TextWriter(file, splitFileSize);
		this.mExportFormat = exportFormat;
		this.mToExport = toExport;

		mNewLine = System.getProperty("line.separator");
		switch (mExportFormat)
		{
			case TSV:
				mDelimiter = TAB;
				break;
			case CSV:
				mDelimiter = COMMA;
				break;
			default:
				mDelimiter = null;
				break;
		}
		
		mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
	}
	
	/**
	 * Write the header row
	 * 
	 * @throws IOException
	 */
	public void writeHeaders() throws IOException
	{
		if (mException != null)
		{
			throw mException;
		}
		
		try
		{
			// Output order follows queue position, so this must be called before any batch is
			// queued for the header row to come first.
			mWorkQueue.put(mExecutor.submit(new HeaderProcessor()));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Start writing
	 */
	public void start()
	{
		mTextWriter.start();
	}
	
	private void flush()
	{
		try
		{
			if (mIndex != 0)
			{
				// Submits the partly filled array; slots from mIndex onward hold null, and
				// RecordProcessor skips them.
				Future<byte[]> future = mExecutor.submit(new RecordProcessor(mTraceRecords));
				mWorkQueue.put(future);
				mIndex = 0;
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (RejectedExecutionException e)
		{
			// we raised an exception, so don't care
		}
	}
	/**
	 * Add a trace record, possibly for output
	 * 
	 * @param traceRecord
	 * @throws IOException
	 */
	public void addTraceRecord(TraceRecord traceRecord) throws IOException
	{
		if (mException != null)
		{
			throw mException;
		}
		// Records that TraceFilter.filterOut rejects are dropped before batching.
		if (!TraceFilter.filterOut(mFilters, traceRecord))
		{
			mTraceRecords[mIndex++] = traceRecord;
			if (mIndex >= TRACE_RECORDS)
			{
				try
				{
					Future<byte[]> future = mExecutor.submit(new RecordProcessor(mTraceRecords));
					while (true)
					{
						try
						{
							// A one-second timed offer, rather than a blocking put, lets the loop
							// notice a failure recorded by the writer thread and throw it instead
							// of waiting on a queue that no longer drains. If start was never
							// called, this loop keeps retrying once 100 results are queued.
							if (mWorkQueue.offer(future, 1000, TimeUnit.MILLISECONDS))
							{
								mTraceRecords = new TraceRecord[TRACE_RECORDS];
								mIndex = 0;
								return;
							}
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
							throw new InterruptedIOException();
						}
						if (mException != null)
						{
							throw mException;
						}
					}
				}
				catch (RejectedExecutionException e)
				{
					// we raised an exception, so don't care
					if (mException != null)
					{
						throw mException;
					}
				}
			}
		}
	}

	String quote(String field)
	{
		// Applies CSV-style quoting: a field holding the delimiter or a quote is wrapped in
		// quotes, with inner quotes doubled, so a"b becomes "a""b".
		if (field.contains(mDelimiter) || field.contains(QUOTE))
		{
			StringBuilder sb = new StringBuilder().append(QUOTE)
			.append(field.replace(QUOTE, TWO_QUOTES))
			.append(QUOTE);
			return sb.toString();
		}
		return field;
	}
	
	public void die()
	{
		// shutdownNow interrupts running tasks and stopNow makes the writer leave at its next loop
		// check, so queued batches are discarded. The writer thread calls this itself after a
		// failure.
		mExecutor.shutdownNow();
		if (mTextWriter != null)
		{
			mTextWriter.stopNow();
		}
	}
	/**
	 * Close the writer
	 */
	public void close()
	{
		// The isShutdown check makes a second close, or a close after die, do nothing.
		if (!mExecutor.isShutdown())
		{
			// Flushing before shutdown lets the last partial batch be submitted. Shutdown then
			// lets queued tasks finish, and requestStop lets the writer drain the queue before
			// join returns.
			flush();
			mExecutor.shutdown();
			if (mTextWriter != null)
			{
				mTextWriter.requestStop();
				try
				{
					mTextWriter.join();
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}
		}
	}
	
	private class TextWriter extends Thread
	{
		private volatile boolean mRunning = true;
		private volatile boolean mStopNow = false;
		private Tracker mOut;

		public TextWriter(File file, long splitFileSize) throws FileNotFoundException
		{
			mOut = new Tracker(file, splitFileSize);
		}

		@Override
		public void run()
		{
			try
			{
				// Runs until stopNow, or until a stop is requested and the queue is empty, so
				// close still writes every queued batch.
				while (!mStopNow && (mRunning || !mWorkQueue.isEmpty()))
				{
					byte[] text = null;
					try
					{
						// The one-second timeout lets the loop recheck the stop flags when no work
						// arrives.
						Future<byte[]> future = mWorkQueue.poll(1000, TimeUnit.MILLISECONDS);
						if (future != null)
						{
							// Waiting on each Future in queue order keeps the output in submission
							// order, even though tasks finish in any order.
							text = future.get();
							// A null result comes from a RecordProcessor that found a failure
							// already stored.
							if (text != null && mException == null)
							{
								try
								{
									mOut.printLines(text);
								}
								catch (IOException exception)
								{
									mException = exception;
									die();
									break;
								}
							}
						}
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						// record the failure and stop, as for a write error
						mException = new IOException(e.getCause());
						die();
						break;
					}
				}
			}
			finally
			{
				// Closing here flushes and closes the current file on every exit path.
				mOut.close();
			}
		}

		public void stopNow()
		{
			mStopNow = true;
		}

		public void requestStop()
		{
			mRunning = false;
		}
	}

	private class RecordProcessor implements Callable<byte[]> {

		private TraceRecord[] mRecords;

		public RecordProcessor(TraceRecord[] traceRecords)
		{
			this.mRecords = traceRecords;
		}

		@Override
		public byte[] call() throws Exception
		{
			StringBuilder sb = new StringBuilder();
			String lDelimiter = mDelimiter;
			// Only the first delimiter character is checked. A field containing a quote is wrapped
			// and has its quotes doubled, and a field containing the delimiter is wrapped, so with
			// CSV 1,2 becomes "1,2".
			char fast = lDelimiter.charAt(0); 
			if (mException != null)
			{
				return null;
			}
			for (TraceRecord traceRecord : mRecords)
			{
				// Null slots are the unfilled tail of the final batch submitted by flush.
				if (traceRecord != null)
				{
					boolean first= true;
					for (ExportColumns column : mToExport)
					{
						String field = column.extractField(traceRecord);
						if (first)
						{
							first = false;
						}
						else
						{
							sb.append(lDelimiter);
						}
						
						if (field.indexOf('\"') != -1)
						{
							sb.append('\"')
							.append(field.replace(QUOTE, TWO_QUOTES))
							.append('\"');
						}
						else if (field.indexOf(fast) != -1)
						{
							sb.append('\"').append(field).append('\"');
						}
						else
						{
							sb.append(field);
						}
					}
					sb.append(mNewLine);
				}
			}
			// getBytes encodes with the platform default charset.
			return sb.toString().getBytes();
		}
		
	}

	private class HeaderProcessor implements Callable<byte[]> {

		@Override
		public byte[] call() throws Exception
		{
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			for (ExportColumns column : mToExport)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(mDelimiter);
				}
				sb.append(quote(column.getName()));
			}
			sb.append(mNewLine);
			return sb.toString().getBytes();
		}

	}

	private static class Tracker
	{
		private final File mFile;
		private OutputStream mOut;
		private long mCount;
		private int mFileCount;
		private final long mSplitFileSize;
		/**
		 * 1024 * 1024 * 1024 is 1073741824, which fits in int before widening to long.
		 */
		private static final long ONE_GIGABYTE = 1024 * 1024 * 1024;

		/**
		 * Tracker constructor
		 * 
		 * @param file
		 * @param splitFileSize
		 * @throws FileNotFoundException
		 */
		public Tracker(File file, long splitFileSize) throws FileNotFoundException
		{
			mSplitFileSize = splitFileSize;
			mFile = file;
			mOut = new BufferedOutputStream(new FileOutputStream(file));
			mCount = 0;
			mFileCount = 1;
		}

		/**
		 * Print the supplied text
		 * 
		 * @param bytes
		 * @throws IOException
		 */
		public void printLines(byte[] bytes) throws IOException
		{
			int len = bytes.length;
			// The check runs before writing, so a chunk is never split across files. With a limit
			// of 100, after 60 bytes a 50-byte chunk gives 110 >= 100 and goes whole into a new
			// file, even if it alone exceeds the limit.
			if (mCount + len >= mSplitFileSize)
			{
				mOut.close();
				mOut = new BufferedOutputStream(new FileOutputStream(getModifiedFilename()));
				mCount = 0;
			}
			mOut.write(bytes);
			mCount += len;
		}

		private File getModifiedFilename() throws IOException
		{
			// On the first rollover the original file is renamed to the index-1 name, replacing
			// any file already there, and the returned name carries index 2; later rollovers only
			// raise the index. A name without a dot gets the index at its end.
			String name = mFile.getName();
			int dot = name.lastIndexOf("."); //$NON-NLS-1$
			if (dot == -1)
			{
				dot = name.length();
			}
			/*
			 * Only rename the file if we need to (i.e. if we are about to write a second file,
			 * and the first file exists)
			 */
			if (mFileCount == 1 && mFile.exists())
			{
				File newFileName = addIndexToFilename(name, dot);
				if (newFileName.exists())
				{
					if (!newFileName.delete())
					{
						throw new IOException(Messages.RENAME_FAILED.getLocalisedValue(mFile, newFileName));
					}
				}
				if (!mFile.renameTo(newFileName))
				{
					throw new IOException(Messages.RENAME_FAILED.getLocalisedValue(mFile, newFileName));
				}
			}
			mFileCount++;
			return addIndexToFilename(name, dot);
		}

		private File addIndexToFilename(String name, int dot)
		{
			// Width is 6 for limits below ONE_GIGABYTE and 3 otherwise, so a limit of exactly
			// 1073741824 gets 3. For trace.csv with index 2 the name is "trace_", then
			// zeroPad("2", width), then ".csv".
			int fieldWidth = mSplitFileSize < ONE_GIGABYTE ? 6 : 3;
			return new File(mFile.getParent(), new StringBuilder()
					.append(name.substring(0, dot)).append('_')
					.append(NumberUtils.zeroPad(new StringBuilder().append(mFileCount).toString(), fieldWidth))
					.append(name.substring(dot))
					.toString());
		}

		/**
		 * Close the output stream
		 */
		public void close()
		{
			try
			{
				mOut.close();
			}
			catch (IOException e)
			{
				// ignore
			}
		}
	}

}
