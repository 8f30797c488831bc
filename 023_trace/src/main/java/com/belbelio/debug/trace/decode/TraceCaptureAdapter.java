/*
 * Adapts an ITraceCapture to the stream-ID source interface used by TraceReaderDTSLSource. The
 * size query reports zero on error. Each read first checks that capture is not active, then
 * borrows a source reader for the given stream, reads into the target array and returns the
 * reader.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

public class TraceCaptureAdapter implements TraceReaderDTSLSource.SourceSupportingStreamIDs
{
	// -------------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------------
	final ITraceCapture capture;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------
	public TraceCaptureAdapter(ITraceCapture capture)
	{
		this.capture = capture;
	}

	@Override
	public long getCaptureSize()
	{
		try
		{
			// A DTSLException is reported as size 0, so callers cannot tell a failed query from an
			// empty capture.
			return capture.getCaptureSize();
		}
		catch (DTSLException e)
		{
			// assume size is zero
			return 0L;
		}
	}

	@Override
	public String getName()
	{
		return capture.getName();
	}

	// -------------------------------------------------------------------------
	// from SourceSupportingStreamIDs
	// -------------------------------------------------------------------------
	@Override
	public long readFromStreamID(String borrower, int streamID, long position, long size, byte[] targetArray, long[] streamIDPosition) throws DTSLException, TraceDecodeBufferException
	{
		// Reading is refused while the capture is active, before any reader is borrowed, so
		// nothing needs returning on this path.
		if (capture.isActive()) throw new TraceDecodeBufferException(Messages.TRACE_CAPTURE_STARTED_DURING_READ.getLocalisedValue());

		ISourceReader reader = capture.borrowSourceReader(borrower, streamID);
		try
		{
			return reader.read(position, size, targetArray, streamIDPosition);
		}
		finally
		{
			// Returning the reader in finally keeps each borrow matched by one return, even when
			// the read throws.
			capture.returnSourceReader(reader);
		}
	}
}
