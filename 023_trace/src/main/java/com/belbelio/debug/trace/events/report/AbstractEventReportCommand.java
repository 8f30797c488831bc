/*
 * Runs one report over a trace capture. execute starts the progress monitor, sized to the capture,
 * and wraps the selected stream of the capture in a TraceReaderDTSLSource. It then hands that
 * reader and the row receiver to the subclass's process. The tracker given to the reader reports
 * the monitor's cancel state, so cancellation is read from the same monitor before and during the
 * report.
 */
package com.belbelio.debug.trace.events.report;

import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.TraceReaderDTSLSource;
import com.belbelio.debug.trace.events.itm.IEventRowReceiver;
import com.belbelio.util.ILongProgressTracker;
import com.belbelio.util.NullLongProgressTracker;

public abstract class AbstractEventReportCommand
{
    /**
     * 512 * 1024 = 524288, passed as the last argument of the reader constructor in execute.
     */
    public static final int MAX_BUFFER_CHUNK = 512 * 1024;

    IUpdatableProgressMonitor mProgressMonitor;
    private IEventRowReceiver mEventRowReceiver;

    private final int mStreamID;
    private TraceReaderDTSLSource.SourceSupportingStreamIDs mTraceCapture;

    public AbstractEventReportCommand( IEventRowReceiver  eventRowReceiver,
                                       IUpdatableProgressMonitor progressMonitor,
                                       int selectedStreamID,
                                       TraceReaderDTSLSource.SourceSupportingStreamIDs traceCapture)
    {
        mEventRowReceiver = eventRowReceiver;
        mProgressMonitor = progressMonitor;
        mStreamID = selectedStreamID;
        mTraceCapture = traceCapture;
    }

    /**
     * If the capture size cannot be read (DTSLException), the monitor is started with 100 units
     * instead. For example, a capture of 2000000 gives 2000000 units.
     */
    private long totalWorkUnits()
    {
        long workUnits;

        try
        {
            workUnits = mTraceCapture.getCaptureSize();
        }
        catch (DTSLException e)
        {
            workUnits = 100;
        }

        return workUnits;
    }

    public void execute()
    {
        mProgressMonitor.start(totalWorkUnits());

        // This early return is outside the try block, so done() is not called on this path.
        if (mProgressMonitor.isCancelled())
        {
            return;
        }

        try
        {
            // Only isCanceled is overridden, forwarding to the progress monitor.
            ILongProgressTracker monitor = new NullLongProgressTracker() {
                @Override
                public boolean isCanceled() {
                    return mProgressMonitor.isCancelled();
                }
            };

            TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, mStreamID, mTraceCapture, monitor, MAX_BUFFER_CHUNK);

            process(reader, mProgressMonitor, mEventRowReceiver);

        }
        catch ( Exception e )
        {
            // Failures from process() are printed and rethrown, so the caller can tell a failed
            // report from a finished one.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally
        {
            mProgressMonitor.done();
        }

    }

    /**
     * Subclasses may throw any Exception; execute wraps it in a RuntimeException after the
     * monitor's done() has been called.
     */
    protected abstract void process(TraceReader reader, IUpdatableProgressMonitor progressMonitor, IEventRowReceiver eventRowReceiver ) throws Exception;
}
