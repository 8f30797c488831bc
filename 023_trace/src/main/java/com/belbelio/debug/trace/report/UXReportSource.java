package com.belbelio.debug.trace.report;

/**
 * Encapsulates the {@link #TRACE_WINDOW} and {@link #TRACE_BUFFER} types of information that may be present in a report.
 */
public enum UXReportSource {

    /**
     * Declaration order sets ordinal() and values(); reordering changes both.
     */
    TRACE_WINDOW,
    
    TRACE_BUFFER;
}
