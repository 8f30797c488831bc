package com.belbelio.debug.trace.events.report;

import com.belbelio.debug.trace.events.IEventRow;
import com.belbelio.debug.trace.events.itm.IEventRowReceiver;
import com.belbelio.debug.trace.report.ExportColumns;
import com.belbelio.debug.trace.report.OutputFormat;
import com.belbelio.util.NumberUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The container thread for asynchronous generation and file output of text file records.
 * <p>
 * This thread handles the queueing and ordering of work packets to threads for formatting, and output to a file.
 * <p>
 * It makes use of a {@code Queue} to ensure that jobs are handled and written in the order queued.
 * <p>
 * This class controls the queue, feeding other threads.
 * <p>
 * Methods on this class are not thread safe, callers should take care that concurrent method calls are not made to this
 * class.
 */
public class EventsReporter implements IEventRowReceiver
{
    private static final String TAB = "\t";
    private static final String COMMA = ",";
    private static final String TWO_QUOTES = "\"\"";
    private static final String QUOTE = "\"";

    private final OutputFormat mExportFormat;
    final String mDelimiter;
    final List<ExportColumns> mToExport;
    final String mNewLine;

    // this will cause the thread that writes to the file to terminate if set
    volatile IOException mException = null;
    private final TextWriter mTextWriter;
    private Thread mTextWriterThread;

    public Exception getException()
    {
        return mException;
    }

    // Each thread will process up to this many records at once
    private static final int TRACE_RECORDS = 1000;

    private IEventRow[] mEventRows = new IEventRow[TRACE_RECORDS];
    private int mIndex = 0;

    final BlockingQueue<Future<byte[]>> mWorkQueue;
    private final ExecutorService mExecutor;

    public EventsReporter(File file, OutputFormat exportFormat, List<ExportColumns> toExport,
            long splitFileSize) throws FileNotFoundException
    {
        // Capacity 100 caps the number of packets formatted ahead of the writer. Futures are
        // queued in submission order, and the writer takes them in that order, so output order
        // does not depend on which pool thread finishes first.
        mWorkQueue = new LinkedBlockingQueue<>( 100 );
        mTextWriter = new TextWriter( file, splitFileSize );
        mExportFormat = exportFormat;
        mToExport = toExport;
        mNewLine = System.getProperty( "line.separator" );

        // Only TSV and CSV give a delimiter. quote() and RecordProcessor both read it, so they
        // depend on one of those two formats.
        switch ( mExportFormat )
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

        mExecutor = Executors.newFixedThreadPool( Runtime.getRuntime().availableProcessors() + 1 );
    }

    /**
     * Call this before the first row so the header packet is first in the queue.
     */
    public void writeHeaders() throws IOException
    {
        if ( mException != null )
        {
            throw mException;
        }

        try
        {
            mWorkQueue.put( mExecutor.submit( new HeaderProcessor() ) );
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            return;
        }
    }

    /**
     * The writer thread is what drains the queue. Until it runs, put() and offer() block once 100
     * packets are waiting.
     */
    public void start()
    {
        mTextWriterThread = new Thread( mTextWriter );
        mTextWriterThread.start();
    }

    /**
     * Submits a partial batch. Slots past mIndex may still hold rows from an earlier batch or be
     * null, and RecordProcessor skips the nulls.
     */
    private void flush()
    {
        // ensure that any remaining records get processed:
        try
        {
            if ( mIndex != 0 )
            {
                Future<byte[]> future = mExecutor.submit( new RecordProcessor( mEventRows ) );
                mWorkQueue.put( future );
                mIndex = 0;
            }
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            // Unceremoniously terminated while running
        }
        catch ( RejectedExecutionException e )
        {
            // This happens when User wants to die
        }
    }

    @Override
    public void writeEventRow( IEventRow event ) throws IOException
    {
        if ( mException != null )
        {
            throw mException;
        }

        // A null event marks end of input. It flushes the partial batch and lets the writer
        // finish.
        if ( event == null )
        {
            close();
            return;
        }

        // Build the work packet
        mEventRows[mIndex++] = event;

        if ( mIndex >= TRACE_RECORDS )
        {
            // a full set of rows
            try
            {
                // The array is handed to the task as is, so it is replaced with a fresh one only
                // after the future is queued.
                Future<byte[]> future = mExecutor.submit( new RecordProcessor( mEventRows ) );

                boolean enqueued;
                do
                {
                    // ...try to write to queue without blocking indefinitely
                    try
                    {
                        // The timeout stops the producer from blocking forever on a full queue.
                        // Each second it rechecks mException and the pool, so a writer failure or
                        // die() ends the loop. Interrupts are ignored and the offer is retried.
                        enqueued = mWorkQueue.offer( future, 1, TimeUnit.SECONDS );
                        if ( enqueued )
                        {
                            mEventRows = new IEventRow[TRACE_RECORDS]; // Swap in fresh Record rows
                            mIndex = 0;
                            return;
                        }
                    }
                    catch ( InterruptedException e )
                    {
                    }
                }
                while ( mException == null && !mExecutor.isShutdown() );

                // If we have an exception stop trying to write and stop the
                // whole process of grinding out the text...
                if ( mException != null )
                {
                    throw mException;
                }
                // After die() alone the batch is dropped, as when the pool rejects it
                mIndex = 0;
            }
            catch ( RejectedExecutionException e )
            {
                // This happens when User wants to die
                if ( mException != null )
                {
                    // After die() the pool rejects new work. The writer's error is rethrown if
                    // there is one.
                    throw mException;
                }
                mIndex = 0;
            }
        }
    }

    /*
     * If the field contains the delimiter and/or quote encapsulate in quotes, figure out
     * what's appropriate depending on export format
     */
    String quote( String field )
    {
        // Used for header names. A name containing the delimiter or a quote is wrapped in quotes,
        // with inner quotes doubled, e.g. a"b becomes "a""b".
        if ( !field.contains( mDelimiter ) && !field.contains( QUOTE ) )
        {
            return field;
        }

        return new StringBuilder( QUOTE ).append( field.replace( QUOTE, TWO_QUOTES ) ).append( QUOTE ).toString();
    }

    /*
     * Stop now...
     */
    public void die()
    {
        // shutdownNow interrupts formatting tasks in progress. stopNow makes the writer quit
        // without draining the queue.
        mExecutor.shutdownNow();

        if ( mTextWriter != null )
        {
            mTextWriter.stopNow();
        }
    }

    /*
     * Stop if the thread / queue isn't already shutdown
     */
    public void close()
    {
        // The isShutdown check makes repeated calls do nothing. flush() must come before
        // shutdown(), or the last batch would be rejected. stop() lets the writer drain what is
        // already queued, and join waits until the file is closed.
        if ( !mExecutor.isShutdown() )
        {
            flush();
            mExecutor.shutdown();
            if ( mTextWriter != null )
            {
                mTextWriter.stop();
                try
                {
                    mTextWriterThread.join();
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * {@code Callable} which handles the formatting and collation of the text line for the header.
     */
    private class HeaderProcessor implements Callable<byte[]>
    {
        public HeaderProcessor()
        {
        }

        /**
         * Gives the fields to be exported a header name and construct a delimited field line.
         */
        @Override
        public byte[] call() throws Exception
        {
            boolean firstColumn = true;
            StringBuilder sb = new StringBuilder();

            for ( ExportColumns col : mToExport )
            {
                if ( firstColumn )
                {
                    firstColumn = false;
                }
                else
                {
                    sb.append( mDelimiter );
                }

                sb.append( quote( col.getName() ) );
            }

            sb.append( mNewLine );

            // Encodes with the platform default charset.
            return sb.toString().getBytes();
        }
    }

    private class RecordProcessor implements Callable<byte[]>
    {
        private IEventRow[] mRecords;

        public RecordProcessor( IEventRow[] eventRows )
        {
            mRecords = eventRows;
        }

        /**
         * Takes the event rows and extracts the fields we're interested in,
         * formatting and quoting the field as we go. Fields are assembled into a string, with quoted delimiters if
         * needed.
         */
        @Override
        public byte[] call() throws Exception
        {
            StringBuilder sb = new StringBuilder();

            final String delimiter = mDelimiter;
            // Only the first character of the delimiter is searched for, which is enough for the
            // one-character tab and comma.
            final char delimiterChar = delimiter.charAt( 0 ); // CHECKSTYLE:IGNORE

            // Once the writer has failed, formatting is skipped. The null result is not written.
            if ( mException != null )
            {
                return null; // ignore whatever we might have
            }

            for ( IEventRow record : mRecords )
            {
                // Null slots come from a partial batch.
                if ( record != null )
                {
                    boolean firstColumn = true;
                    for ( ExportColumns col : mToExport )
                    {
                        String field = col.extractField( record );

                        if ( firstColumn )
                        {
                            firstColumn = false;
                        }
                        else
                        {
                            sb.append( delimiter );
                        }

                        if ( field == null )
                        {
                            // A missing field is written as the literal text (null), not as an
                            // empty field.
                            sb.append( "(null)" );
                        }
                        else if ( field.indexOf( '"' ) != -1 )
                        { // Ensure any quotes are doubled up
                            // Quotes are tested first, so a field holding both a quote and the
                            // delimiter is fully quoted, e.g. a,"b becomes "a,""b".
                            sb.append( QUOTE ).append( field.replace( QUOTE, TWO_QUOTES ) ).append( QUOTE );
                        }
                        else if ( field.indexOf( delimiterChar ) != -1 )
                        { // add quoting around anything that includes a
                          // delimiter
                            sb.append( QUOTE ).append( field ).append( QUOTE );
                        }
                        else
                        {
                            sb.append( field );
                        }
                    }
                    sb.append( mNewLine );
                }
            }

            return sb.toString().getBytes();
        }
    }

    /**
     * The SINGLE target for the output of this application. Handles all the heavy lifting pulling handling the queue of
     * data packets waiting to be converted into human-readable form, and then writing that final data to file.
     * <p>
     * This class writes through a {@code Tracker}, which deals with splitting files.
     */
    private class TextWriter implements Runnable
    {
        private volatile boolean mRunning = true;
        private volatile boolean mStopNow = false;
        private Tracker mOut;

        public TextWriter( File file, long splitFileSize ) throws FileNotFoundException
        {
            mOut = new Tracker( file, splitFileSize );
        }

        @Override
        public void run()
        {
            try
            {
                // After stop(), the loop keeps going until the queue is empty. After stopNow(), it
                // exits at the next check. The one-second poll lets either flag be noticed.
                while ( !mStopNow && ( mRunning || !mWorkQueue.isEmpty() ) )
                {
                    byte[] text = null;

                    try
                    {
                        Future<byte[]> future = mWorkQueue.poll( 1, TimeUnit.SECONDS );
                        if ( future != null )
                        {
                            // Blocks until this packet is formatted, even if later packets are
                            // already done.
                            text = future.get();

                            // Don't write if we have an exception the whole
                            // process
                            // is handling the old one
                            if ( text != null && mException == null )
                            {
                                try
                                {
                                    mOut.printLines( text );
                                }
                                catch ( IOException e )
                                {
                                    // Records the error so the producer and the formatting tasks
                                    // see it, then shuts everything down.
                                    mException = e; // kill the process
                                    die();
                                    break; // done
                                }
                            }
                        }
                    }
                    catch ( InterruptedException e1 )
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch ( ExecutionException e )
                    {
                        // A packet that failed to format stops the export and
                        // the cause is reported to the caller
                        mException = new IOException( e.getCause() );
                        die();
                        break;
                    }
                }
            }
            finally
            {
                // Closes the current output file however the loop ends.
                try
                {
                    mOut.flush();
                }
                catch ( IOException e )
                {
                    if ( mException == null )
                    {
                        mException = e;
                    }
                }
                mOut.close();
            }
        }

        /**
         * Stop the thread writing to output immediately
         */
        public void stopNow()
        {
            mStopNow = true;
        }

        public void stop()
        {
            mRunning = false;
        }
    }

    /**
     * Class to keep track of the number of bytes written to a file.
     * <p>
     * This class has a length cap, below which all output is written.
     * <p>
     * Once the length set is reached, this class moves the existing file to one with a zero-padded index appended
     * to its name and then writes the overrun to files with the following indices.
     */
    private static class Tracker
    {
        private final File mFile;
        private OutputStream mOut;
        private long mCount;
        private int mFileCount;
        private final long mSplitFileSize;

        public Tracker( File file, long splitFileSize ) throws FileNotFoundException
        {
            mSplitFileSize = splitFileSize;
            mFile = file;
            mOut = new BufferedOutputStream( new FileOutputStream( file ) );
            mCount = 0;
            mFileCount = 1;
        }

        private static final long ONE_GIGABYTE = 1024L * 1024L * 1024L;

        /**
         * Count the bytes we add up and keep a total count of output, starting a new file when the cap is reached.
         */
        public void printLines( byte[] bytes ) throws IOException
        {
            final int len = bytes.length;

            // The check happens before writing, and a packet is never split. A file therefore
            // stays below the cap unless one packet alone reaches it, e.g. cap 100, 90 written, 20
            // more: the 20 go to a new file.
            if ( ( mCount + len ) >= mSplitFileSize )
            {
                mOut.close();
                mOut = new BufferedOutputStream( new FileOutputStream( getModifiedFilename() ) );
                mCount = 0;
            }

            mOut.write( bytes );
            mCount += len;
        }

        private File getModifiedFilename() throws IOException
        {
            String name = mFile.getName();
            int dot = name.lastIndexOf( "." ); // CHECKSTYLE:IGNORE

            // A name with no extension gets the index appended at its end.
            if ( dot == -1 )
            {
                dot = name.length();
            }

            // On the first rollover, the original file is renamed to index 1, and the new file
            // gets index 2.
            if ( mFileCount == 1 && mFile.exists() )
            {
                File newFileName = addIndexToFilename( name, dot );
                if ( !mFile.renameTo( newFileName ) )
                {
                    throw new IOException(
                            Messages.RENAME_FAILED.getLocalisedValue( mFile, newFileName ) );
                }
            }

            mFileCount++;
            return addIndexToFilename( name, dot );
        }

        private File addIndexToFilename( String name, int dot )
        {
            // Index width is 6 digits for caps under 1 GiB and 3 digits at or above.
            int fieldWidth = mSplitFileSize < ONE_GIGABYTE ? 6 : 3;
            return new File( mFile.getParent(),
                    new StringBuilder().append( name.substring( 0, dot ) ).append( "_" ).
                    append( NumberUtils.zeroPad( "" + mFileCount, fieldWidth ) ).
                    append( name.substring( dot ) ).toString() );
        }

        private void flush() throws IOException
        {
            mOut.flush();
        }

        public void close()
        {
            try
            {
                mOut.close();
            }
            catch ( IOException e )
            {
                // don't care when closing an already closed output stream
            }
        }
    }
}
