package com.belbelio.debug.events.trace;

/**
 * Thrown when there is no more bytes to return
 */
public class TraceDecodeEndOfBufferException extends TraceDecodeStopException
{
}
