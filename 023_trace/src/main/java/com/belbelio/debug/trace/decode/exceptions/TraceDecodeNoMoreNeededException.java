package com.belbelio.debug.trace.decode.exceptions;

import com.belbelio.debug.events.trace.TraceDecodeStopException;

/**
 * Exception for trace not being needed anymore.
 */
@SuppressWarnings("serial")
public class TraceDecodeNoMoreNeededException extends TraceDecodeStopException
{
}
