/*
 * Wraps a TraceCorruptedException as an ERROR message record. The record's message is the
 * exception's short message, and getErrorDetails adds the buffer position description and the
 * error code beneath it.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;

/**
 * This class is used to hold the detailed error information about TraceCorruptedException events.
 */
public class TraceErrorRecord extends TraceMessageRecord {

    @Override
    public MessageType getMessageType() {
        return MessageType.ERROR;
    }

    private TraceCorruptedException mTraceCorruptedException;

    /**
     * The exception must not be null, because its short message is read before the field is set.
     */
    public TraceErrorRecord(TraceCorruptedException traceCorruptedException) {
        super(traceCorruptedException.getShortMessage());
        mTraceCorruptedException = traceCorruptedException;
    }

    public String getErrorDetails() {
        // The result is the message, a blank line, the buffer position description, a newline, and
        // then the error code text.
        String sb = getMessage() + "\n\n";

        sb += mTraceCorruptedException.getDescriptionOfBufferPosition() + "\n";
        sb += mTraceCorruptedException.getErrorCode().toString();

        return sb;
    }

    @Override
    public String getRecordTypeString() {
        return Messages.RECORD_TYPE_TITLE.getLocalisedValue();
    }
}
