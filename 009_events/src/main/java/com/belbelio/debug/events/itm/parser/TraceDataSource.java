package com.belbelio.debug.events.itm.parser;

import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;

/**
 * Generic data source interface
 */
public interface TraceDataSource
{
  /**
   * Reads the next 8 bit unsigned value from the buffer.
   * @return the next value
   * @exception TraceDecodeEndOfBufferException end of buffer has been reached
   * @exception TraceDecodeCanceledByUserException cancelled during read
   * @exception TraceDecodeBufferException unexpected error
   */
  int read() throws TraceDecodeEndOfBufferException, TraceDecodeCanceledByUserException,
      TraceDecodeBufferException;

  /**
   * Returns the next value without advancing.
   * @return the next value
   * @exception TraceDecodeEndOfBufferException end of buffer has been reached
   * @exception TraceDecodeCanceledByUserException cancelled during read
   * @exception TraceDecodeBufferException unexpected error
   */
  int peek() throws TraceDecodeEndOfBufferException, TraceDecodeCanceledByUserException,
      TraceDecodeBufferException;

  /**
   * Returns the absolute position within the underlying buffer. If this is not
   * java.nio.ByteBuffer or similar this should be the best approximation
   * @return position within buffer, zero being the beginning
   */
  long getApproximateBufferPosition();
}
