/*
 * Receives a data search's matches and progress positions, then done; the first two may throw
 * TraceDecodeStopException.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.events.trace.TraceDecodeStopException;

public interface DataSearchListener
{
	void matchFound(DataSearchMatch match) throws TraceDecodeStopException;
	void progress(long position) throws TraceDecodeStopException;
	void done();
}
