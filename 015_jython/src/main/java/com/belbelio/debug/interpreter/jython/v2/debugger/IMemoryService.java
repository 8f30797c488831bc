package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.util.TupleList;

/**
 * Memory access for this context. Locations are passed as any object, such as an address or an
 * expression.
 */
public interface IMemoryService
{
	long getSupportedAccessWidth(Object object) throws DebugException;

	/**
	 * Reads count items of width each and returns them as raw bytes.
	 */
	byte[] readMemory(Object object, int width, int count) throws DebugException;

	/**
	 * Writes the raw bytes using accesses of the given width.
	 */
	void writeMemory(Object location, int width, byte[] data) throws DebugException;

	/**
	 * Fills from the first object to the second with value, at the given access width.
	 */
	void fillMemory(Object object, Object from, long value, int width) throws DebugException;

	/**
	 * Each fixed-width read and write passes the value as a long, whatever the width.
	 */
	void writeMemory8(Object object, long value) throws DebugException;

	long readMemory8(Object object) throws DebugException;

	void writeMemory16(Object object, long value) throws DebugException;

	long readMemory16(Object object) throws DebugException;

	void writeMemory32(Object object, long value) throws DebugException;

	long readMemory32(Object object) throws DebugException;

	void writeMemory64(Object object, long value) throws DebugException;

	long readMemory64(Object object) throws DebugException;

	String[] getSupportedFileFormats() throws DebugException;

	/**
	 * Loads a file in one of getSupportedFileFormats into memory at startAddr. Offset and length
	 * are any objects.
	 */
	void restoreMemory(String fileName, String fileFormat, Object startAddr, Object offset, Object length)
			throws DebugException;

	/**
	 * Writes the range between the two objects to a file; appendMemory adds to the file instead.
	 */
	void dumpMemory(String fileName, String fileFormat, Object object, Object object2) throws DebugException;

	void appendMemory(String fileName, String fileFormat, Object object, Object object2) throws DebugException;

	String getByteOrder(Object object) throws DebugException;

	/**
	 * Regions keyed by an Integer, each paired with its table properties.
	 */
	TupleList<Integer, MemoryTableProperties> getMemoryRegions() throws DebugException;

	void resetMemoryRegions() throws DebugException;

	/**
	 * Reads a null-terminated string from memory at the given address.
	 * 
	 * @param address Address to read from
	 * @param maxLength Maximum length to read.
	 * @return String value.
	 * @throws DebugException On error.
	 */
	String readMemoryNullTerminated(Object address, int maxLength) throws DebugException;

	/**
	 * Writes a null-terminated string to memory at the given address.
	 * @param address Address to write String to
	 * @param characters String to write with a terminating null character.
	 * @throws DebugException On error.
	 */
	void writeMemoryNullTerminated(Object address, String characters) throws DebugException;

}
