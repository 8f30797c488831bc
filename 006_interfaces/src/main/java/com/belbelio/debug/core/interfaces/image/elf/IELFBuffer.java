package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Represents an accessor to a part of a file that may have been relocated.  The
 * relocation doesn't modify the file, but allows all future reads to be
 * relocated.
 */
public interface IELFBuffer {

	/**
	 * Returns the logical position within this buffer, not the original position
	 * in the file.  For example, if this buffer is a relocated view of a file, the
	 * virtual position starting at zero is equivalent to the position at start of
	 * this buffer.
	 *
	 * The range of this value will be 0 &le; i &lt; length
	 *
	 * @return the current position
	 */
	int position() throws IOException;

	/**
	 * Sets the logical position within this buffer.
	 *
	 * @param position the logical position within this buffer, not the position in
	 * the original file.
	 * @return this object.
	 */
	IELFBuffer position(int position) throws IOException;

	/**
	 * Returns true if there remains bytes at the current position within this
	 * buffer, relative to the original file.
	 *
	 * @return true if there are any bytes remaining at the current position, false
	 * otherwise.
	 */
	boolean hasRemaining() throws IOException;

	/**
	 * Returns how many bytes remain between the current position and the end of
	 * this buffer.
	 * 
	 * @return the amount of bytes remaining, relative to where the position is in
	 * the file.
	 */
	int remaining() throws IOException;

	/**
	 * Gets the byte at the current position within the file, relative to this
	 * object.
	 *
	 * @return the byte
	 */
	byte get() throws IOException, ImageReaderException;

	/**
	 * Gets the byte at the position within the file, relative to this object.
	 *
	 * @param pos the position of the byte to retrieve within the buffer.
	 * @return the byte
	 */
	byte get(int pos) throws IOException, ImageReaderException;

	/**
	 * Gets as many bytes as possible relative to the current position and stores
	 * them into the destination array.
	 *
	 * If there are more requested bytes than bytes in the buffer, the remaining
	 * indices of the destination array will be filled with <code>(byte)0</code>.
	 *
	 * @param dst array of bytes to read into, cannot be null.
	 * @return this object
	 * @throws NullPointerException if the original destination is null
	 */
	IELFBuffer get(byte[] dst) throws IOException, ImageReaderException;

	/**
	 * Gets the long at the current position within the file, relative to this
	 * object.
	 *
	 * @return the long
	 */
	long getLong() throws IOException, ImageReaderException;

	/**
	 * Gets the int at the current position within the file, relative to this
	 * object.
	 *
	 * @return the int
	 */
	int getInt() throws IOException, ImageReaderException;

	/**
	 * Gets the short at the current position within the file, relative to this
	 * object.
	 *
	 * @return the short
	 */
	short getShort() throws IOException, ImageReaderException;

	/**
	 * Gets a zero-terminated string up to a fixed maximum length.
	 *
	 * @return the string
	 */
	String getZeroTerminatedString(int maxLength) throws IOException, ImageReaderException;

	/**
	 * Gets a zero-terminated string of an undetermined length.  The position is
	 * updated to the length of the string + 1, where the +1 is the terminating
	 * character.
	 *
	 * @return the string and advances the position by the length of the string.
	 */
	String getZeroTerminatedString() throws IOException, ImageReaderException;

	/**
	 * Returns or creates a relocating ELFbuffer that contains
	 * a portion of the ELFFile starting from the buffers
	 * current position and extending for size bytes.
	 * The position of the source buffer will not
	 * be updated to reflect the change in state of the returned buffer.
	 *
	 * @param size the size of the subsection of the memory block to be returned
	 * relative to the current position within the buffer.
	 * @return the new buffer.
	 */
	IELFBuffer getBlock(int size) throws IOException;
	
	/**
	 * Get the byte ordering of this buffer.
	 * @return a ByteOrder value
	 */
	ByteOrder getByteOrder();

	/**
	 * Put an int into the buffer at the current location.
	 *
	 * @param value to write at given position
	 */
	void putInt(int value) throws IOException, ImageReaderException;

	/**
	 * Put a long into the buffer at the current location.
	 *
	 * @param value to write at given position
	 */
	void putLong(long value) throws IOException, ImageReaderException;

	/**
	 * Makes this buffer unusable by its original creator.
	 */
	void poison();

	/**
	 * @return true if this buffer has been poisoned.
	 */
	boolean isPoisoned();

	/**
	 * Set a new order to this buffer.
	 *
	 * @param byteOrder the new byte order
	 */
	void setByteOrder(ByteOrder byteOrder);

	/**
	 * Declared to throw IOException like the read methods, so callers closing in a finally block
	 * must handle it. This is separate from poison(), which only marks the buffer unusable by its
	 * creator and is reported by isPoisoned(). Blocks returned by getBlock keep their own
	 * position, and this interface does not state whether closing one buffer affects blocks taken
	 * from it or the buffer they were taken from.
	 */
	void close() throws IOException;
	
}
