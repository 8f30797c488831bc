/*
 * Decodes ITM trace into report rows. process wraps the reader in a TraceReaderAdapter and passes
 * it to ITMDecodeFacade.decode along with the port encodings, decoder factory, error sink and
 * progress monitor. Each decoded event is handed to a consumer, which wraps it with makeRow and
 * forwards it to the row receiver. A failed write does not stop the decode; the failure is
 * recorded and thrown once decode returns.
 */
package com.belbelio.debug.trace.events.report;

import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.events.itm.parser.TraceReaderAdapter;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.TraceReaderDTSLSource;
import com.belbelio.debug.trace.events.IDecoderFactory;
import com.belbelio.debug.trace.events.IErrorSink;
import com.belbelio.debug.trace.events.IEventRow;
import com.belbelio.debug.trace.events.IEventViewable;
import com.belbelio.debug.trace.events.ITMDecodeFacade;
import com.belbelio.debug.trace.events.itm.IEventRowReceiver;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

public class ITMTraceReportCommand extends AbstractEventReportCommand
{

    private final IDecoderFactory mDecoderFactory;
    private final Map< Integer, String > mPortEncodings;
    private final IErrorSink mErrorSink;
    /**
     * One flag supplies all four boolean options of the decode call.
     */
    private final boolean mShowDWT;

    public ITMTraceReportCommand(  IDecoderFactory decoderFactory,
                                   IEventRowReceiver eventRowReceiver,
                                   IUpdatableProgressMonitor progressMonitor,
                                   int selectedStreamID,
                                   TraceReaderDTSLSource.SourceSupportingStreamIDs traceCapture,
                                   Map< Integer, String > portEncodings, IErrorSink errorSink, boolean showDWT)
    {
        super( eventRowReceiver, progressMonitor, selectedStreamID, traceCapture );
        mDecoderFactory = decoderFactory;
        mPortEncodings = portEncodings;
        mErrorSink = errorSink;
        mShowDWT = showDWT;
    }

    /**
     * The row is a live view over ev: each getter reads from the event when it is called, and no
     * data is copied. Master, size and object are always null. A missing timestamp reads as 0; for
     * example, an event with no global timestamp reports getTimestamp() == 0.
     */
    private static IEventRow makeRow( final IEventViewable ev )
    {
        return new IEventRow()
        {

            @Override
            public String getMaster()
            {
                return null;
            }

            @Override
            public String getChannel()
            {
                return ev.getPort();
            }

            @Override
            public String getSize()
            {
                return null;
            }

            @Override
            public String getData()
            {
                return ev.getText();
            }

            @Override
            public long getTimestamp()
            {
                return ev.globalTimestamp().orElse( 0L );
            }

            @Override
            public long getLocalTimestamp()
            {
                return ev.localTimestamp().orElse( 0L );
            }

            @Override
            public long getBufferPosition()
            {
                return ev.getApproximateBufferPosition();
            }

            @Override
            public Object getObject()
            {
                return null;
            }

            @Override
            public String getComparator()
            {
                return ev.getComparator();
            }
        };
    }

    @Override
    protected void process( TraceReader reader, final IUpdatableProgressMonitor progressMonitor,
            final IEventRowReceiver eventRowReceiver ) throws IOException
    {
        // A cancelled monitor skips decoding entirely, and process returns without error.
        if ( !progressMonitor.isCancelled() )
        {
            // A one-element array lets the anonymous consumer write a result that the enclosing
            // method can read after decode.
            final IOException[] writeError = new IOException[1];
            ITMDecodeFacade.decode( mPortEncodings, mDecoderFactory, mShowDWT, mShowDWT, mShowDWT,
                    mShowDWT, new TraceReaderAdapter( reader ), new Consumer<IEventViewable>()
                    {
                        @Override
                        public void accept( IEventViewable ev )
                        {
                            try
                            {
                                // A receiver failure is printed and decoding carries on; the first
                                // failure is rethrown once decoding ends.
                                // EventsReporter then rethrows its stored error on every later
                                // row.
                                eventRowReceiver.writeEventRow( makeRow( ev ) );
                            }
                            catch ( IOException e )
                            {
                                // Only the first failure is kept, so the error thrown later is the
                                // earliest one.
                                if ( writeError[0] == null )
                                {
                                    writeError[0] = e;
                                }
                                e.printStackTrace();
                            }
                        }
                    }, mErrorSink, progressMonitor );
            // This runs only after decode returns, so the caller sees the failure as an
            // IOException from process.
            if ( writeError[0] != null )
            {
                throw writeError[0];
            }
        }
    }

}
