/*
 * Callbacks for new trace data and for a change of status.
 */
package com.belbelio.debug.trace.events;

public interface ITraceDataUpdateListener {
    void traceDataUpdated();
    void statusChanged();
}
