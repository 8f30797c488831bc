/*
 * Serves reads of a loaded ELF image as if it were target memory. One buffer is mapped so that its
 * first byte lies at startAddress, and image reads are copied out of it by offset. Only the
 * five-argument readMemory with from_image true returns data. Every write overload funnels into
 * the one that throws UnsupportHandledMemoryOperation, and fillMemory throws too, so nothing can
 * change the image through this view.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.HexNumberHelper;

import java.io.IOException;

public class ELFMemoryAccess implements ITargetMemoryAccess
{

    private final IAddress startAddress;
    private final IELFBuffer buffer;

    /**
     * Constructor
     * 
     * @param startAddress
     *            address corresponding to the start of the buffer
     * @param buffer
     *            buffer holding the memory contents
     */
    public ELFMemoryAccess(IAddress startAddress, IELFBuffer buffer)
    {
        this.startAddress = startAddress;
        this.buffer = buffer;
    }

	public byte[] readMemory(IExecutionContext context, IAddress start,
			int size, int size_of_element, boolean from_image)
			throws DebugException, MemoryException 
	{
		if (from_image) {
	        // Offset of the request from the buffer start, narrowed to int; for example,
	        // startAddress 0x8000 and start 0x8010 give position 16. size_of_element plays no part
	        // in the read.
	        int offset = (int) start.offsetFrom(startAddress);

	        try
	        {
	            buffer.position(offset);
	            byte[] data = new byte[size];
	            // Copies size bytes starting at that offset; any IOException here becomes a
	            // MemoryException naming the address and the size in hex.
	            buffer.getBlock(size).get(data);
	            try
	            {
	            	// The buffer is closed after each read, and a failure to close is ignored
	            	// because the bytes are already in data.
	            	buffer.close();
	            }
	            catch (IOException e)
	            {
	            }
	            
	            return data;
	            
	        }
	        catch (IOException e)
	        {
	            throw new MemoryException(Messages.MEMORY_READ_FAILED.format(start,
	                    HexNumberHelper.longToHexString(size)), e);
	        }
		} else {
			throw new UnsupportHandledMemoryOperation(Messages.MEMORY_READ_FAILED.format(start,
                    HexNumberHelper.longToHexString(size)));
		}
	}

	public byte[] readMemory(IExecutionContext context, IAddress start, int size)
			throws DebugException, MemoryException,
			UnsupportHandledMemoryOperation 
	{
		// Delegates with from_image false, which the five-argument overload answers with
		// UnsupportHandledMemoryOperation.
		return readMemory(context, start, size, 0, false);
	}
	
	public void writeMemory(IExecutionContext context, IAddress address,
			byte[] data, int access_size, boolean from_image)
			throws DebugException, MemoryException 
	{
       // The exception names the address and the length of data in hex, and nothing is written.
       throw new UnsupportHandledMemoryOperation(Messages.MEMORY_WRITE_FAILED.format(address,
                HexNumberHelper.longToHexString(data.length)));
		// do not allow writes
	}
	
	public void writeMemory(IExecutionContext context, IAddress address,
			byte[] data, boolean from_image) throws DebugException,
			MemoryException {
		// Passes access size 0, and the call still ends in the throwing overload.
		writeMemory(context, address, data, 0, from_image);
		
	}
	
	public void writeMemory(IExecutionContext context, IAddress address,
			byte[] data, int access_size, boolean from_image,
			IWriteMemoryListener wml) throws DebugException, MemoryException 
	{
		// The listener is never notified because no write takes place.
		writeMemory(context, address, data, access_size, from_image);
		
	}

	public void fillMemory(IExecutionContext context, IAddress start,
			long pattern, int size, int bit_size, boolean p_big_endian,
			IWriteMemoryListener wml) throws DebugException, MemoryException 
	{
		// This byte length is used only in the message: whole bytes per element times the count.
		// For example, bit_size 32 and size 4 give 16; the division truncates, so bit_size 12
		// counts as one byte.
		long length = (long) (bit_size/8) * size;
		throw new UnsupportHandledMemoryOperation(Messages.MEMORY_FILL_FAILED.format(start,
                HexNumberHelper.longToHexString(length)));
	}


}
