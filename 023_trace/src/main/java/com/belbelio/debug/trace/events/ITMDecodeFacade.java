/*
 * Decodes an ITM trace source end to end. It builds the full pipeline with local and global
 * timestamps shown, then feeds it each byte tagged with its buffer position, updating progress
 * before each read. A buffer decode error is reported to the error sink instead of thrown, while
 * IOException still propagates.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.events.itm.parser.TraceDataSource;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.trace.events.bytes.LocatedByte;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

public abstract class ITMDecodeFacade {

	public static void decode(Map<Integer, String> portEncodings,
			IDecoderFactory decoderFactory, boolean showEventCounterWrap,
			boolean showExceptionTrace, boolean showPCSamples,
			boolean showDataTrace, TraceDataSource source,
			Consumer<IEventViewable> sink, IErrorSink errSink, IUpdatableProgressMonitor monitor) throws IOException {
		Pipe<LocatedByte> pipe = ITMPipeline.build(portEncodings,
				decoderFactory, true, true, showEventCounterWrap,
				showExceptionTrace, showPCSamples, showDataTrace, sink, errSink);
        try
        {
            run(source, pipe, monitor);
        }
        catch (TraceDecodeBufferException e)
        {
            errSink.report("Decode error", e);
        }
	}

	private static void run(TraceDataSource source, Pipe<LocatedByte> pipe, IUpdatableProgressMonitor monitor) throws TraceDecodeBufferException {

		// start must come before the first byte and end after the last, so the custom decoders see
		// both notifications.
		pipe.start();

		while (true) {
			// The position is sampled before the read, so it is the approximate position of the
			// byte about to be read.
			long pos = source.getApproximateBufferPosition();
			monitor.completed(pos);
			byte b;
			try {
				b = (byte) (source.read() & 0xFF);
			} catch (TraceDecodeEndOfBufferException|TraceDecodeCanceledByUserException e) {
				// End of data and user cancel both leave the loop normally, so end is still
				// called.
				break;
			}
			pipe.accept(new LocatedByte(b, pos));
		}

		pipe.end();
	}

}
