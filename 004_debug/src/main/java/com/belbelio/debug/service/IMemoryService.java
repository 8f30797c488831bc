package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.memory.IMemoryBlock;

import java.util.List;

/**
 * Debug service memory interface, containing methods for reading and writing
 * memory.
 *
 */
public interface IMemoryService extends IDebugServiceProvider {

    /**
     * Read memory at the given address with the specified
     * execution context. Use the provided instruction set
     * if bestEffortIS is set true.
     *
     * @param context         the execution context
     * @param address         the start address
     * @param count           the number of byte to read
     * @param bestEffortIS  use best effort instruction set
     * @return the data read out
     * @throws DebugException
     */
    byte[] readMemory(final IExecutionContext context, final IAddress address,
                      final int count, final boolean bestEffortIS) throws DebugException;

    /**
     * Read memory at the given address with the specified execution context.
     *
     * @param context   the execution context to reference
     * @param start     start address
     * @param length    the number of byte elements to read
     * @param gap       the number of bytes between the start of one block and the next
     * @param bestEffortIS
     * @throws DebugException
     */
    byte[] readMemory(final IExecutionContext context, final IAddress start,
                      final int length, final int gap, final boolean bestEffortIS) throws DebugException;

    /**
     * Write memory at the given address with the given data.
     *
     * @param context   the execution context
     * @param address   the start address
     * @param data      the data to write
     * @throws DebugException
     */
    void writeMemory(final IExecutionContext context, final IAddress address, final byte[] data)
            throws DebugException;

    /**
     * Write memory at the given address with the given data and size.
     *
     * @param context     the execution context
     * @param address     start address
     * @param parallel    the number of parallel inputs to write
     * @param data        the data to write
     * @throws DebugException
     */
    void writeMemory(final IExecutionContext context, final IAddress address, final int parallel,
                     final byte[] data) throws DebugException;

    /**
     * Fill memory from the start address to the end address
     * with the supplied value.
     *
     * @param context   the execution context
     * @param start     start address
     * @param end       end address
     * @param chunk     chunk size
     * @param value     hexadecimal byte value, at least 2 digits.
     * @throws DebugException
     */
    void fillMemory(final IExecutionContext context, final IAddress start,
                    final IAddress end, final int chunk, final String value)
            throws DebugException;

    /**
     * Get the byte order the device is configured to use at the current address.
     *
     * @param context      the execution context
     * @param breakpoint   the breakpoint address
     * @return see ByteOrder
     */
    ByteOrder getByteOrder(final IExecutionContext context, final IAddress breakpoint);

    /**
     * Get the instruction set the given address will be interpreted as by the device.
     *
     * @param context      the execution context
     * @param address      the address
     * @return see InstructionSet
     */
    IInstructionSet getInstructionSet(final IExecutionContext context, final IAddress address);

    /**
     * Read memory at the given address with the specified execution context.
     *
     * @param context   the execution context
     * @param start     start address
     * @param parallel  the number of parallel inputs
     * @param length    the number of memory blocks to read
     * @param swap      endianness to use
     * @throws DebugException
     */
    List<IMemoryBlock> readMemoryBlocks(final IExecutionContext context, final IAddress start,
                                        final int parallel, final int length, final boolean swap) throws DebugException;

    /**
     * Read memory at the given address.
     *
     * @param startAddress       the start address
     * @param dataSize           the number of bytes to read
     * @param bestEffortIS       use best effort instruction set
     * @throws DebugException
     */
    @Deprecated
    byte[] readMemory(final IAddress startAddress, final int dataSize, final boolean bestEffortIS) throws DebugException;

    /**
     * Read memory at the given address.
     *
     * @param start     start address
     * @param parallel
     * @param length
     * @param swap
     * @throws DebugException
     */
    @Deprecated
    byte[] readMemory(final IAddress start, final int parallel, final int length, final boolean swap) throws DebugException;

    /**
     * Write memory at address.
     *
     * @param address     start address
     * @param data        the data to write
     * @throws DebugException
     */
    @Deprecated
    void writeMemory(final IAddress address, final byte[] data) throws DebugException;

    /**
     * Write memory at address.
     *
     * @param address     start address
     * @param size        size of data to write
     * @param data        the data to write
     * @throws DebugException
     */
    @Deprecated
    void writeMemory(final IAddress address, final int size, final byte[] data) throws DebugException;

    /**
     * Get the byte order the device is configured to use at the specified address.
     *
     * @return see ByteOrder
     */
    @Deprecated
    ByteOrder getByteOrder(final IAddress address);

    /**
     * Get the instruction set the given address will be interpreted as by the device.
     *
     * @param address      the address
     * @return see InstructionSet
     */
    @Deprecated
    IInstructionSet getInstructionSet(final IAddress address);

    /**
     * Read memory of given size and parallism at the given start addres
     *
     * @param startAddress - start address
     * @param size - the size of the individual memory elements
     * @param parallel - number of memory bytes in each block
     * @param fillWithZeros - fill unreadable parts as zeros or raise exception
     * @throws DebugException
     */
    @Deprecated
    List<IMemoryBlock> readMemoryBlocks(final IAddress startAddress, final int size, final int parallel, final boolean fillWithZeros)
            throws DebugException;

    /**
     * Flush the debugger memory cache.
     *
     * @throws DebugException
     */
    @Deprecated
    void flushDebuggerMemoryCache() throws DebugException;
}
