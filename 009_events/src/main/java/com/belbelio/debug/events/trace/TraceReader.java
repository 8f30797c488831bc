package com.belbelio.debug.events.trace;

/**
 * Class used to manage reading an underlying data source. All read operations
 * are performed using the read function. This reader is opaque in that it
 * contains no knowledge of what data format is being read.
 */
public abstract class TraceReader
{
  /**
   * See if this bit is set in the given value
   * @param bit bit 0-31 or higher
   * @param value the value to look in
   * @return true if set, false otherwise
   */
  protected static final boolean bit(int bit, int value)
  {
    if ((value & (1 << bit)) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * extract bit field from an integer, shifted down to bit 0
   * @param highBit most significant bit
   * @param lowBit least significant bit
   * @param value the int from which the field is extracted
   * @return the field value with other bits zero.
   */
  protected static final int field(int highBit, int lowBit, int value)
  {
    // For example, field(6, 0, 0x96) builds mask 0x7F and returns 0x16.
    int mask = ~((-1) << (highBit - lowBit + 1));
    return (value >> lowBit) & mask;
  }

  /**
   * Reads four bytes from the buffer and combines them into a 32 bit value,
   * least significant byte first.
   * @return the 32 bit value
   * @exception TraceDecodeEndOfBufferException no more data
   * @exception TraceDecodeCanceledByUserException
   * @exception TraceDecodeBufferException
   */
  public final int readInt() throws TraceDecodeEndOfBufferException,
      TraceDecodeCanceledByUserException, TraceDecodeBufferException
  {
    // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. This relies on read() returning
    // 0 to 255, since a wider value would spill into the next byte. If a later read throws, the
    // earlier bytes are already consumed.
    int value = read();
    value |= read() << 8;
    value |= read() << 16;
    value |= read() << 24;
    return value;
  }

  /**
   * Reads a variable length integer of up to five bytes. Each byte supplies
   * seven bits, least significant group first, and bit 7 of a byte is set when
   * another byte follows.
   * @return the integer read from the buffer
   * @throws TraceDecodeEndOfBufferException
   * @throws TraceDecodeCanceledByUserException
   * @throws TraceDecodeBufferException
   */
  public int readVariableLengthInt() throws TraceDecodeEndOfBufferException,
      TraceDecodeCanceledByUserException, TraceDecodeBufferException
  {
    // For example, 0x96 then 0x01 gives 0x16 | (1 << 7) = 150.
    int out = 0;
    int inByte;
    int i = 0;
    boolean hasMore = true;

    // at least one byte
    while ((i < 5) && hasMore)
    {
      inByte = read();

      // The fifth byte is shifted by 28, so only its low four bits fit in the int and the rest are
      // lost.
      out |= field(6, 0, inByte) << (i * 7);
      // The loop stops after five bytes even if the continuation bit is still set. Any following
      // byte is left unread.
      hasMore = bit(7, inByte);
      i++;
    }

    return out;
  }

  /**
   * Discards all bytes before the given absolute position.
   * @param newPos the absolute position (bytes after zero of the buffer
   * stream).
   */
  public abstract void advance(long newPos);

  /**
   * Discards all bytes before the current position to reduce memory use.
   */
  public abstract void advance();

  /**
   * Reads an integer from the buffer without advancing.
   * @param at the offset to read at
   * @return the unsigned value at the given offset
   * @exception TraceDecodeEndOfBufferException
   * @exception TraceDecodeCanceledByUserException
   * @exception TraceDecodeBufferException
   */
  public abstract int peek(long at)
      throws TraceDecodeEndOfBufferException,
      TraceDecodeCanceledByUserException,
      TraceDecodeBufferException;

  /**
   * Reads an integer from the buffer without advancing.
   * @return the next unsigned value
   * @exception TraceDecodeEndOfBufferException
   * @exception TraceDecodeCanceledByUserException
   * @exception TraceDecodeBufferException
   */
  public abstract int peek() throws TraceDecodeEndOfBufferException,
      TraceDecodeCanceledByUserException, TraceDecodeBufferException;

  /**
   * Read an integer at the currently known current position, advance position
   * by 1.
   * @return the value
   * @exception TraceDecodeEndOfBufferException
   * @exception TraceDecodeCanceledByUserException
   * @exception TraceDecodeBufferException
   */
  public abstract int read() throws TraceDecodeEndOfBufferException,
      TraceDecodeCanceledByUserException, TraceDecodeBufferException;

  /**
   * Seeks to the given absolute position.
   * @param newPos the position within the "file", starting at zero.
   */
  public abstract void seek(long newPos);

  /**
   * Returns the absolute position of the next byte to be read
   * @return the absolute position of the next byte to be read
   */
  public abstract long getPosition();

  /**
   * Returns the absolute position within the underlying buffer. If this is not
   * java.nio.ByteBuffer or similar this should be the best approximation
   * @return position within buffer, zero being the beginning
   */
  public abstract long getApproximateBufferPosition();

  /**
   * Description of the progress through the buffer for informative messages.
   * @return short description of the progress through the buffer
   */
  public abstract String getDescriptionOfBufferPosition();
}
