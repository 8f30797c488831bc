/*
 * Backs target memory with plain byte arrays, each keyed in a non-overlapping interval tree by the
 * inclusive address interval it covers. Both constructors enable overlap checking and add a first
 * area: either an existing array or a zero-filled buffer for a range. addMemoryArea adds further
 * areas. Reads and writes find the area holding the start address, turn the address into an offset
 * into that area's array and copy bytes. Before that, they ask the owning connection, when it is a
 * DummyConnection, to confirm the target is not running. The 32-bit little-endian helpers and the
 * shorter overloads all funnel into the full readMemory and writeMemory.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.tree.IInterval;
import com.belbelio.util.tree.NonOverlappingIntervalTree;
import com.belbelio.util.tree.OverlappingIntervalException;

import java.util.Arrays;

/**
 * Simple placeholder memory access that keeps the target memory in byte
 * arrays held in an interval tree.
 */
public class DummyTargetMemoryAccess implements ITargetMemoryAccess
{
    /**
     * Width that the shorter overloads pass on. readMemory and writeMemory here never consult
     * accessWidth.
     */
    private static final int DEFAULT_ACCESS_WIDTH = 0;

    /**
     * The verify flag of the most recent write that passed the bounds check, exposed by
     * verifiedWrite().
     */
    private boolean verifiedWrite                   = false;
    private final NonOverlappingIntervalTree<IAddress, byte[]> tree = new NonOverlappingIntervalTree<IAddress, byte[]>();
    private final IConnection connection;

    /**
     * Create a memory area starting at the given address and backed by the given data.
     */
    public DummyTargetMemoryAccess(IConnection connection, IAddress addr, byte[] data) throws AddressFormatException
    {
    	this.connection = connection;

	    // With checking on, an insertion that overlaps an existing area raises
	    // OverlappingIntervalException, which both add paths rethrow as a RuntimeException.
	    tree.checkForOverlapsOnInsertion(true);

        // default process
         try
       {
          // The interval runs from addr to addr + length - 1 inclusive. For example, 524288 bytes
          // at 0 ends at 0x7FFFF.
          tree.add((IInterval) AddressRangeFactory.getAddressRange(addr, (addr.addOffset(data.length - 1))),
                   data);
       }
       catch (OverlappingIntervalException overlap)
       {
            // this should not happen
            throw new RuntimeException(overlap);
       }
    }

    /**
     * Starts with one zero-filled area covering the range, added through addMemoryArea.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings
	public DummyTargetMemoryAccess(IConnection connection, IAddressRange range) throws AddressFormatException, FeatureNotSupportedException, DebugException
    {
		this.connection = connection;

	    tree.checkForOverlapsOnInsertion(true);

         addMemoryArea(range);
    }

    @Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size,
                             int accessWidth,
                              @SuppressWarnings("unused") boolean useImageIfAvailable) throws DebugException, MemoryException
    {
		// Refuses the read while a DummyConnection reports the target running.
		checkNotRunning();

        byte[] data = new byte[size];

        // Only the area containing the start address is used. A read running past that area's end
        // does not continue into the next area; System.arraycopy throws IndexOutOfBoundsException
        // instead. For an area starting at 0x1000, reading 4 bytes at 0x1010 copies array indices
        // 16 to 19.
        NonOverlappingIntervalTree.Entry<IAddress, byte[]> ent = getDeviceEntry(address);

        System.arraycopy(ent.getValue(),
                  (int) address.offsetFrom(ent.getInterval().getStart()),
                  data, 0, data.length);

        return data;
    }

    @Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException,
                                                                              MemoryException
	{
		// Uses the default width and never asks for an image.
		return readMemory(execContext, address, size, DEFAULT_ACCESS_WIDTH, false);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
                             boolean verify) throws DebugException, MemoryException
    {
		checkNotRunning();

        NonOverlappingIntervalTree.Entry<IAddress, byte[]> ent = getDeviceEntry(address);

        long offset =  address.offsetFrom(ent.getInterval().getStart());
        // Bounds check against the area's buffer. For a 16-byte area, 4 bytes at offset 14 gives
        // 18 > 16, so the write is rejected before any byte is copied and memory stays unchanged.
        if (offset  + data.length > ent.getValue().length)
            throw new DebugException(Messages.CANNOT_WRITE_TO.format(address));

        System.arraycopy(data, 0, ent.getValue(), (int) offset, data.length);
        // Recorded only after the copy has succeeded.
        verifiedWrite = verify;
    }

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data,
                            boolean verify) throws DebugException, MemoryException
    {
		 writeMemory(execContext, address, data, DEFAULT_ACCESS_WIDTH, verify);
	}

    public void write32BitValueLE(IExecutionContext execContext, IAddress address, long value)
        throws MemoryException, DebugException
    {
        // Little-endian split: 0x12345678 becomes the bytes 0x78, 0x56, 0x34, 0x12. Bits above 32
        // are dropped, and this write always asks for verification.
        byte[] buffer = new byte[4];
        buffer[0] = (byte) value;
        value >>>= 8;
        buffer[1] = (byte) value;
        value >>>= 8;
        buffer[2] = (byte) value;
        value >>>= 8;
        buffer[3] = (byte) value;
        writeMemory(execContext, address, buffer, true);
    }


	public long read32BitValueLE(IExecutionContext execContext, IAddress address)
        throws MemoryException, DebugException
    {
        checkNotRunning();

		byte[] data = readMemory(execContext, address, 4);

        // Rebuilds the value from the top byte down. Masking with 0xffL stops negative bytes from
        // sign-extending, so the result always lies in 0 to 0xFFFFFFFF. The bytes 0x78, 0x56,
        // 0x34, 0x12 give 0x12345678.
        long value = data[3] & 0xffL;
        value = (value << 8) + (data[2] & 0xffL);
        value = (value << 8) + (data[1] & 0xffL);
        value = (value << 8) + (data[0] & 0xffL);
        return value;
	}

    /**
     * Clear the memory back to 0 values
     */
    public void clear()
    {
        // Zeroes every area in place. The areas keep their ranges and sizes.
        for(byte[] data : tree.values())
        {
            Arrays.fill(data, (byte)0);
        }
    }

    public boolean verifiedWrite()
    {
         return verifiedWrite;
    }

    /**
     * Get the device memory entry required for the current read/write process or return an error if none is found
     */
    private NonOverlappingIntervalTree.Entry<IAddress, byte[]> getDeviceEntry(IAddress address) throws DebugException
    {
        NonOverlappingIntervalTree.Entry<IAddress, byte[]> entry;
           entry = tree.find(address);

        // An address outside every area is reported as a DebugException rather than an array
        // error.
        if (entry == null)
            throw new DebugException(Messages.NO_DEVICE_ENTRY_FOUND.format(address));

        return entry;
    }

    /**
     * Add a memory area / "region" backed by a zero-filled buffer.
     */
    public void addMemoryArea(IAddressRange range) throws AddressFormatException
    {
    	// Interval ends are inclusive, hence the +1: a range from 0x0 to 0xFF gives a 256-byte
    	// zero-filled buffer.
    	long len = range.getEnd().offsetFrom(range.getStart()) + 1L;
           // TODO: Range of type Long - needs to handle Longs instead of int.
         try
         {
               tree.add((IInterval) range, new byte[(int)len]);
         }
         catch (OverlappingIntervalException overlap)
         {
              // this should not happen
              throw new RuntimeException(overlap);
         }
    }

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
							boolean verify, @SuppressWarnings("unused") IWriteMemoryListener listener) throws DebugException, MemoryException
	{
		// The listener is ignored, and so is accessWidth, because this delegates to the overload
		// that substitutes DEFAULT_ACCESS_WIDTH.
		writeMemory(execContext, address, data, verify);
	}

	@Override
	public void fillMemory(@SuppressWarnings("unused") IExecutionContext execContext,
						   @SuppressWarnings("unused") IAddress startAddress,
						   @SuppressWarnings("unused") long pattern,
						   @SuppressWarnings("unused") int iterations,
						   @SuppressWarnings("unused") int accessWidth,
						   @SuppressWarnings("unused") boolean verify,
						   @SuppressWarnings("unused") IWriteMemoryListener listener)
			throws DebugException, MemoryException
	{
		// Always throws, since this backend has no fill operation.
		throw new FeatureNotSupportedException(Messages.FILL_NOT_SUPPORTED);
	}

	private void checkNotRunning() throws ExecutionException
	{
		// Other connection types skip the check, so for them memory is accessible whatever the run
		// state.
		if (connection instanceof DummyConnection)
			((DummyConnection) connection).checkNotRunning();
	}
}
