/*
 * Adapts an IByteBuffer to IELFBuffer by sharing its single read/write cursor. Sequential gets and
 * puts advance that cursor. The offset forms seek first and leave the cursor wherever the read
 * ends. getBlock hands out a sub-buffer and skips past it. Byte order lives in the wrapped
 * buffer's endian flag, so setting it changes how every later multi-byte read or write is decoded.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * This is a simple wrapper around IByteBuffer, interface for use in ELF reading and writing.
 */
public class ELFBuffer implements IELFBuffer {
  private final IByteBuffer buffer;

  /**
   * @param buffer the underlying byte buffer
   *
   */
  public ELFBuffer(IByteBuffer buffer) {
    this.buffer = buffer;
  }

  public int position() throws IOException {
    // The long position is narrowed to int, so offsets are assumed to fit in int range.
    return (int) buffer.position();
  }

  @Override
  public IELFBuffer position(int newPosition) throws IOException {
    buffer.seek(newPosition);
    return this;
  }

  @Override
  public boolean hasRemaining() throws IOException {
    if (buffer.position() < buffer.length()) {
      return true;
    } else {
      return false;
    }
  }

  public int remaining() throws IOException {
    return (int) (buffer.length() - buffer.position());
  }

  public byte get() throws IOException, ImageReaderException {
    return buffer.read1byte();
  }

  public byte get(int offset) throws IOException, ImageReaderException {
    // The seek is permanent: after get(offset) the cursor sits just past the byte that was read.
    buffer.seek(offset);
    return buffer.read1byte();
  }

  @Override
  public IELFBuffer get(byte[] dest) throws IOException, ImageReaderException {
    buffer.readBytes(dest);
    return this;
  }

  @Override
  public long getLong() throws IOException, ImageReaderException {
    return buffer.read8bytes();
  }

  @Override
  public int getInt() throws IOException, ImageReaderException {
    return buffer.read4bytes();
  }

  @Override
  public short getShort() throws IOException, ImageReaderException {
    return buffer.read2bytes();
  }

  @Override
  public String getZeroTerminatedString(int offset) throws IOException, ImageReaderException {
    buffer.seek(offset);
    return buffer.readZeroTerminatedString();
  }

  public String getZeroTerminatedString() throws IOException, ImageReaderException {
    return buffer.readZeroTerminatedString();
  }

  @Override
  public IELFBuffer getBlock(int length) throws IOException {
    // The sub-buffer starts at the current cursor. The cursor then moves past it, so a block of 16
    // taken at 100 leaves the cursor at 116.
    ELFBuffer block = new ELFBuffer(buffer.createSubBuffer(buffer.position(), length));
    position(position() + length);
    return block;
  }

  public ByteOrder getByteOrder() {
    // Reports the endianness that the wrapped buffer currently uses for multi-byte reads and
    // writes.
    return buffer.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
  }

  @Override
  public void putInt(int value) throws IOException, ImageReaderException {
    buffer.write4bytes(value);
  }

  @Override
  public void poison() {
    try {
      long pos = buffer.position();
      // Marks a range that starts and ends at the cursor as invalid; an IOException is swallowed
      // and nothing is marked.
      buffer.invalidateRange(pos, pos);
    } catch (IOException e) {
    }
  }

  public boolean isPoisoned() {
    try {
      long pos = buffer.position();
      // Asks whether the range from the cursor to cursor plus the buffer length is invalid; if
      // reading the position fails, the answer is false.
      return buffer.isInvalidRange(pos, pos + buffer.length());
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void putLong(long value) throws IOException, ImageReaderException {
    buffer.write8bytes(value);
  }

  public void setByteOrder(ByteOrder byteOrder) {
    buffer.setBigEndian(byteOrder == ByteOrder.BIG_ENDIAN);
  }

  /**
   * The wrapped buffer is left open here; whoever supplied it is left to close it.
   */
  @Override
  public void close() throws IOException {
    // nothing to do
  }


  @Override
  public String toString() {
    return buffer.toString();
  }

  /**
   * @return the IByteBuffer to which we are delegating
   */
  public IByteBuffer getBuffer() {
    return buffer;
  }
}
