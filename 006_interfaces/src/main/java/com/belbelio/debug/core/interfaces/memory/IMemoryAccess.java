package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Reads and writes target memory through the memory map, in the byte order of the target.
 */
public interface IMemoryAccess
{
    /**
     * @param execContext the execution context
     * @param address the start address
     * @param size the number of bytes
     * @param accessWidth the access width in bits, or 0 for any
     * @param useImageIfAvailable whether bytes may come from a loaded image
     * @return the bytes read
     */
    byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth, boolean useImageIfAvailable) throws DebugException, MemoryException;

    byte[] readMemory(IExecutionContext execContext, IAddress readAddress, int size, int accessWidth) throws DebugException, MemoryException;

    byte[] readMemory(IExecutionContext execContext, IAddress readAddress, int size) throws DebugException, MemoryException;

    long readMemory8(IExecutionContext execContext, IAddress readAddress) throws DebugException, MemoryException;

    long readMemory16(IExecutionContext execContext, IAddress readAddress) throws DebugException, MemoryException;

    long readMemory32(IExecutionContext execContext, IAddress readAddress) throws DebugException, MemoryException;

    long[] readMemory32(IExecutionContext execContext, IAddress startAddress, int numItems) throws DebugException, MemoryException;

    long readMemory64(IExecutionContext execContext, IAddress readAddress) throws DebugException, MemoryException;

    long[] readMemory64(IExecutionContext execContext, IAddress startAddress, int numItems) throws DebugException, MemoryException;

    /**
     * @return the address stored at the address, as wide as an address of its space
     */
    IAddress readMemoryAddress(IExecutionContext execContext, IAddress readAddress) throws DebugException, MemoryException;

    String readString(IExecutionContext execContext, IAddress readAddress, long numBytes) throws DebugException, MemoryException;

    char readChar(IExecutionContext execContext, IAddress readAddress) throws MemoryException, DebugException;

    String readNullTermString(IExecutionContext execContext, IAddress startAddress) throws DebugException, MemoryException;

    String readNullTermString(IExecutionContext execContext, IAddress startAddress, int maxLength) throws DebugException, MemoryException;

    /**
     * @param execContext the execution context
     * @param address the start address
     * @param data the bytes to write
     * @param accessWidth the access width in bits, or 0 for any
     * @param listener told of the progress of the write, or null
     */
    void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, IWriteMemoryListener listener) throws DebugException, MemoryException;

    void writeMemory(IExecutionContext execContext, IAddress writeAddress, byte[] buffer, int accessWidth) throws DebugException, MemoryException;

    void writeMemory(IExecutionContext execContext, IAddress writeAddress, byte[] buffer) throws DebugException, MemoryException;

    void writeMemory8(IExecutionContext execContext, IAddress writeAddress, long value) throws DebugException, MemoryException;

    void writeMemory16(IExecutionContext execContext, IAddress writeAddress, long value) throws DebugException, MemoryException;

    void writeMemory32(IExecutionContext execContext, IAddress writeAddress, long value) throws DebugException, MemoryException;

    void writeMemory64(IExecutionContext execContext, IAddress writeAddress, long value) throws DebugException, MemoryException;

    void writeString(IExecutionContext execContext, IAddress writeAddress, String string) throws DebugException, MemoryException;

    void writeNullTermString(IExecutionContext execContext, IAddress writeAddress, String str) throws MemoryException, DebugException;

    /**
     * Fills a range with a repeated pattern.
     */
    void fillMemory(IUpdatableProgressMonitor monitor, IExecutionContext execContext, IAddressRange range, byte[] pattern, int accessWidth) throws DebugException;

    /**
     * Fills a range with the value of an expression, repeated.
     */
    void fillMemory(IUpdatableProgressMonitor monitor, IExecutionContext execContext, IAddressRange range, IExpressionValue pattern, int length, int accessWidth) throws DebugException;
}
