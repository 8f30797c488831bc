package com.belbelio.rddi;

import java.nio.ByteBuffer;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDIStreamingTraceEventBuffer {
    private final ByteBuffer buffer;
    private RDDIStreamingTraceEventType type = RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_NONE;
    private int used;

    public RDDIStreamingTraceEventBuffer(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * @return the kind of content filled in, NONE until the buffer is filled
     */
    public RDDIStreamingTraceEventType getType() {
        return type;
    }

    /**
     * @return the number of bytes filled in
     */
    public int getUsed() {
        return used;
    }
}
