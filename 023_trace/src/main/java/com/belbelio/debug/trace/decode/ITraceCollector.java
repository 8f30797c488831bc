/*
 * Callback receiving each decoded trace record; may throw TraceDecodeStopException.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.events.trace.TraceDecodeStopException;

public interface ITraceCollector {

	void addTraceRecord(TraceRecord record) throws TraceDecodeStopException;
}
