package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

/**
 * Byte order (endianness) of a target memory.
 */
public interface IByteOrderProperty {
	/**
	 * Check if there is a defined byte order dynamic property for this symbol.
	 * @return true if byte order information is defined.
	 * @throws DebugException
	 */
	public boolean hasByteOrder() throws DebugException;

	/**
	 * @return the byte order property.
	 * @throws DebugException
	 */
	public ByteOrder getByteOrder() throws DebugException;

	/**
	 * @param byteOrder  The byte order to address in the memory.
	 * @throws DebugException
	 */
	public void setByteOrder(ByteOrder byteOrder) throws DebugException;
}
