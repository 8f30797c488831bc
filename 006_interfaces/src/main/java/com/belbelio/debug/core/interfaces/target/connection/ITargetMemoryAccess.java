package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Provides methods for accessing the memory of remote target.
 *
 */
@DefaultAnnotation(NonNull.class)
public interface ITargetMemoryAccess {
	/**
	 * Reads the contents of memory from the remote target.
	 *
	 * @param ctx  the execution context to use when accessing the remote memory.
	 * @param addr the address from which to start reading.
	 * @param wordSize the size of words when reading.
	 * @param words the number of words of memory to read.
	 * @param physical {@code true} if the access is physical, {@code false} otherwise
	 * @return the data from the target. Note that the size of the buffer returned may
	 * be smaller than that intended.
	 * @throws DebugException if any unknown error occurred communicating
	 * with the target.
	 * @throws MemoryException if the memory cannot be accessed. Note that tools will
	 * still attempt to read a portion of the range requested.
	 */
	byte [] readMemory(@NonNull IExecutionContext ctx, @NonNull IAddress addr, int wordSize, int words, boolean physical) throws DebugException, MemoryException;

	/**
	 * Reads the contents of memory from the remote target.
	 * To allow handling of memory errors by the underlying connection,
	 * an {@link UnsupportHandledMemoryOperation} is thrown if the given details are sufficient to do a read.
	 *
	 * @param ctx the execution context to use when accessing the remote memory.
	 * @param aa the address from which to start reading.
	 * @param length the size of data to read.
	 * @return the data from the target
	 * @throws DebugException if any unknown error occurred communicating with the target.
	 * @throws MemoryException if the memory cannot be accessed. Note that tools will
	 * still attempt to read a portion of the range requested.
	 * @throws UnsupportHandledMemoryOperation if special handling for the range is required.
	 */
	byte [] readMemory(@NonNull IExecutionContext ctx, @NonNull IAddress aa, int length) throws DebugException, MemoryException, UnsupportHandledMemoryOperation;

	/**
	 * Writes word-based data to memory.
	 *
	 * @param ctx the execution context to use when accessing the remote memory.
	 * @param addr the address at which to start writing.
	 * @param bytes a block of bytes which to write. The alignment of words within the
	 * byte array is assumed to be little-endian.
	 * @param wordSize the size of the words being used.
	 * @param physical {@code true} if the access is physical, {@code false} otherwise
	 * @throws DebugException if any unknown error occurred communicating
	 * with the target.
	 * @throws MemoryException if the memory cannot be accessed. Note that tools will
	 * still attempt to write a portion of the range requested.
	 */
	void writeMemory(@NonNull IExecutionContext ctx, @NonNull IAddress addr, byte [] bytes, int wordSize, boolean physical) throws DebugException, MemoryException;
	
	/**
	 * Writes byte-based data to memory.
	 *
	 * @param ctx the execution context to use when accessing the remote memory.
	 * @param aa the address at which to start writing.
	 * @param data the data.
	 * @param physical {@code true} if the access is physical, {@code false} otherwise
	 * @throws DebugException if any unknown error occurred communicating
	 * with the target.
	 * @throws MemoryException if the memory cannot be accessed.
	 */
	void writeMemory(@NonNull IExecutionContext ctx, @NonNull IAddress aa, byte [] data, boolean physical)  throws DebugException, MemoryException;

	/**
	 * Writes word-based data to memory, and supports a listener.
	 *
	 * @param ctx the execution context to use when accessing the remote memory.
	 * @param addr the address at which to start writing.
	 * @param bytes a block of bytes which to write.
	 * @param wordSize the size of the words being used.
	 * @param physical {@code true} if the access is physical, {@code false} otherwise
	 * @param listener can have details of progress and support cancellation.
	 *
	 * @throws DebugException if any unknown error occurred communicating
	 * with the target.
	 * @throws MemoryException if the memory cannot be accessed. Note that tools will
	 * still attempt to write a portion of the range requested.
	 */
	void writeMemory(@NonNull IExecutionContext ctx, @NonNull IAddress addr, byte [] bytes, int wordSize, boolean physical, IWriteMemoryListener listener) throws DebugException, MemoryException;

	/**
	 * Fills memory with pattern.
	 *
	 * @param ctx  the execution context.
	 * @param aa     the start address.
	 * @param data   the data pattern.
	 * @param width  the data width.
	 * @param length the length.
	 * @param physical is this a physical address?
	 * @param listener can have details of progress and support cancellation.
	 * @throws DebugException if an underlying error occurs.
	 * @throws MemoryException if a memory error occurs.
	 * @throws FeatureNotSupportedException if filling memory is not supported.
	 * @throws OperationCancelledException if the process is canceled.
	 */
	void fillMemory(IExecutionContext ctx, IAddress aa, long data, int width, int length, boolean physical, IWriteMemoryListener listener)
			throws DebugException, MemoryException, FeatureNotSupportedException, OperationCancelledException;
}
