package com.belbelio.debug.events.trace;

/**
 * Base type of exceptions that stop trace decoding.
 */
public abstract class TraceDecodeStopException extends Exception
{
  /**
   * Generic constructor
   */
  public TraceDecodeStopException()
  {
  }

  /**
   * @param e
   */
  public TraceDecodeStopException(Exception e)
  {
    // Keeps e as the cause. The detail message becomes e.toString().
    super(e);
  }

  /**
   * @param msg
   */
  public TraceDecodeStopException(String msg)
  {
    super(msg);
  }
}
