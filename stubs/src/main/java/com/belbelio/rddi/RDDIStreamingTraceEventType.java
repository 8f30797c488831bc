package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDIStreamingTraceEventType {
    RDDI_STREAMING_TRACE_EVENT_TYPE_NONE,
    RDDI_STREAMING_TRACE_EVENT_TYPE_DATA,
    RDDI_STREAMING_TRACE_EVENT_TYPE_EVENT,
    RDDI_STREAMING_TRACE_EVENT_TYPE_END_OF_DATA,
    RDDI_STREAMING_TRACE_EVENT_TYPE_ERROR
}
