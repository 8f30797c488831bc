/*
 * Reads trace bytes for a source at an offset into a buffer the caller supplies, and adds or
 * removes listeners for streaming updates on each source. A read may fail as out of range.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

public interface ITraceStore {
    void read(int sourceID, long offset, byte[] buffer) throws DTSLException, TraceDecodeBufferException, TraceOutOfRangeException;
    void subscribe(int sourceID, IStreamingTraceStoreListener listener) throws DTSLException;
    void unsubscribe(int sourceID, IStreamingTraceStoreListener listener) throws DTSLException;
}
