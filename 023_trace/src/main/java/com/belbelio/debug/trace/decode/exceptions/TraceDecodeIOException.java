/*
 * Wraps an IOException hit while reading trace data as a TraceDecodeStopException, handing the
 * IOException to that superclass constructor.
 */
package com.belbelio.debug.trace.decode.exceptions;

import com.belbelio.debug.events.trace.TraceDecodeStopException;

import java.io.IOException;

/**
 * General exception for data stream errors.
 */
@SuppressWarnings("serial")
public class TraceDecodeIOException extends TraceDecodeStopException
{
    public TraceDecodeIOException(IOException ioe)
    {
        super(ioe);
    }
}
