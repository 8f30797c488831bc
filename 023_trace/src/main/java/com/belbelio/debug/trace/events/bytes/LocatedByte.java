package com.belbelio.debug.trace.events.bytes;

/**
 * A byte "cursor" somewhere in a stream of bytes
 */
public class LocatedByte {
	/**
	 * @param value the byte value
	 * @param approx_buffer_pos the approximate buffer position to associate with this byte
	 */
	public LocatedByte(byte value, long approx_buffer_pos) {
		// Both fields are final, so an instance is fixed once built.
		this.m_value = value;
		this.m_approx_buffer_pos = approx_buffer_pos;
	}

	/**
	 * The byte value
	 */
	public final byte m_value;

	/**
	 * The approximate buffer position associated with this byte
	 */
	public final long m_approx_buffer_pos;
}
