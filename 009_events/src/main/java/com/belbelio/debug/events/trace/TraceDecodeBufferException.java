package com.belbelio.debug.events.trace;

/**
 * Decode error
 */
public class TraceDecodeBufferException extends TraceDecodeStopException
{
  /**
   * @param msg the message or prefix to message
   */
  public TraceDecodeBufferException(String msg)
  {
    // The message becomes the exception's detail message.
    super(msg);
  }
}
