/*
 * Decodes STM trace into report rows. process wraps the reader in a TraceReaderAdapter and passes
 * it to STMDecodeFacade.decode. Along with it go the character width, the port encoding table, the
 * source matcher and the row receiver, so the decoder writes rows to the receiver itself. The
 * decode is given Long.MAX_VALUE and a fresh NullLongProgressTracker.
 */
package com.belbelio.debug.trace.events.report;

import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMSourceMatcher;
import com.belbelio.debug.events.itm.parser.TraceReaderAdapter;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.TraceReaderDTSLSource;
import com.belbelio.debug.trace.events.PortEncodingTableSTM;
import com.belbelio.debug.trace.events.STMDecodeFacade;
import com.belbelio.debug.trace.events.itm.IEventRowReceiver;
import com.belbelio.util.NullLongProgressTracker;

public class STMTraceReportCommand extends AbstractEventReportCommand
{
    public static final int MAX_QUEUE_SIZE = 1024*1024; // 1MB size

    private final int mCharWidth;
    private final PortEncodingTableSTM mPortEncodings;

    private final ISTMSourceMatcher mSourceMatcher;

    public STMTraceReportCommand(           IEventRowReceiver eventRowReceiver,
                                            IUpdatableProgressMonitor progressMonitor,
                                            int selectedStreamID,
                                            TraceReaderDTSLSource.SourceSupportingStreamIDs traceCapture,
                                            int charWidth, PortEncodingTableSTM portEncodings,
                                            ISTMSourceMatcher sourceMatcher)
    {
        super(eventRowReceiver, progressMonitor, selectedStreamID, traceCapture);

        mCharWidth = charWidth;
        mPortEncodings = portEncodings;
        mSourceMatcher = sourceMatcher;

    }

    @Override
    protected void process(TraceReader reader, IUpdatableProgressMonitor progressMonitor, IEventRowReceiver eventRowReceiver)
    {
        try
        {
            // Any exception other than TraceDecodeBufferException propagates to execute, which
            // wraps it in a RuntimeException; a TraceDecodeBufferException ends the decode and
            // process returns normally.
            STMDecodeFacade.decode(mCharWidth, mPortEncodings, new TraceReaderAdapter(reader), eventRowReceiver, mSourceMatcher, Long.MAX_VALUE, new NullLongProgressTracker());
        }
        catch ( TraceDecodeBufferException e )
        {
            // buffer decode errors are ignored
        }
    }
}
