/*
 * Listener told of new data ranges by port, offset and length, and of streaming trace status
 * messages.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;

public interface IStreamingTraceStoreListener {
    void notify(int port, long offset, long length);
    void message(IStreamingTraceListener.StreamingTraceMessage code);
}
