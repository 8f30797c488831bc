/*
 * Adapts a TraceReader to the TraceDataSource interface by forwarding read, peek and
 * buffer-position queries unchanged to the wrapped reader. Parser code written against
 * TraceDataSource can then consume any TraceReader, while the position stays with the reader
 * itself.
 */
package com.belbelio.debug.events.itm.parser;

import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceReader;

/**
 * Exposes a TraceReader through the TraceDataSource API.
 */
public class TraceReaderAdapter implements TraceDataSource
{
  /**
   * Simply wraps the provided reader.
   * @param r
   */
  public TraceReaderAdapter(TraceReader r)
  {
    // Every call goes to this reader, so anything else holding it shares the same read position.
    reader = r;
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.debug.events.itm.parser.TraceDataSource#read()
   */
  @Override
  public int read() throws TraceDecodeEndOfBufferException, TraceDecodeCanceledByUserException,
      TraceDecodeBufferException
  {
    // Moves the reader's position on by one byte, so a following peek sees the next byte.
    return reader.read();
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.debug.events.itm.parser.TraceDataSource#peek()
   */
  @Override
  public int peek() throws TraceDecodeEndOfBufferException, TraceDecodeCanceledByUserException,
      TraceDecodeBufferException
  {
    // Leaves the position unchanged, and passes on the reader's exceptions, such as end of buffer.
    return reader.peek();
  }

  /*
   * (non-Javadoc)
   * @see com.belbelio.debug.events.itm.parser.TraceDataSource#getApproximateBufferPosition()
   */
  @Override
  public long getApproximateBufferPosition()
  {
    return reader.getApproximateBufferPosition();
  }

  private final TraceReader reader;
}
