package com.belbelio.debug.core.interfaces.instructions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A data provider for disassemblers for a given execution context. This interface
 * primarily allows the disassembler to read memory from different address spaces and
 * with different access widths.
 * 
 */
public interface IDisassemblyDataProvider {

	/**
	 * Returns the data from the code address specified through the 8-bit code read interface.
	 * 
	 * @param address - the address to retrieve data from.
	 * @return the data that was read or null if this is not available
	 * @throws DebugException - if an exception occurs reading the data
	 */
	byte[] readCode8(IAddress address) throws DebugException;

	/**
	 * Returns the data from the code address specified through the 16-bit code read interface.
	 * 
	 * @param address - the address to retrieve data from.
	 * @return the data that was read or null if this is not available
	 * @throws DebugException - if an exception occurs reading the data
	 */
	byte[] readCode16(IAddress address) throws DebugException;

	/**
	 * Returns the data from the code address specified through the 32-bit code read interface.
	 * 
	 * @param address - the address to retrieve data from.
	 * @return the data that was read or null if this is not available
	 * @throws DebugException - if an exception occurs reading the data
	 */
	byte[] readCode32(IAddress address) throws DebugException;

	/**
	 * Returns the data from the data address specified through the 8-bit data read interface.
	 * 
	 * @param address - the address to retrieve data from.
	 * @return the data that was read or null if this is not available
	 * @throws DebugException - if an exception occurs reading the data
	 */
	byte[] readData8(IAddress address) throws DebugException;

	/**
	 * Returns the data from the data address specified through the 16-bit data read interface.
	 * 
	 * @param address - the address to retrieve data from.
	 * @return the data that was read or null if this is not available
	 * @throws DebugException - if an exception occurs reading the data
	 */
	byte[] readData16(IAddress address) throws DebugException;

	/**
	 * Returns the data from the data address specified through the 32-bit data read interface.
	 * 
	 * @param address - the address to retrieve data from.
	 * @return the data that was read or null if this is not available
	 * @throws DebugException - if an exception occurs reading the data
	 */
	byte[] readData32(IAddress address) throws DebugException;

}
