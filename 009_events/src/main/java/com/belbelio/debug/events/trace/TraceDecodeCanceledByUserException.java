package com.belbelio.debug.events.trace;

/**
 * Thrown when decoding is cancelled by the user
 */
public class TraceDecodeCanceledByUserException extends TraceDecodeStopException
{
}
