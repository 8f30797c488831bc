/*
 * Reads and writes target memory through the memory manager. The request is first widened to whole
 * access-width units, then the manager supplies the region properties and the handlers for that
 * range, and ReadOp or WriteOp visits the range with them. For writes, the padding bytes are read
 * first through readMemory, so bytes outside the caller's data are written back unchanged.
 * Subclasses choose the byte order by implementing isBigEndian.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.memory.ops.ReadOp;
import com.belbelio.debug.core.engine.memory.ops.WriteOp;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.List;

/**
 * Memory access that pads reads and writes to the access width and routes them
 * through the memory manager's regions and handlers.
 */
public abstract class MemoryAccess extends BaseMemoryAccess implements IMemoryAccess
{

    @SuppressWarnings("hiding")
    private static final Log                        log  = LogFactory.getLog(MemoryAccess.class);

    /**
     * the connection that this memory instance will be used for
     */
    protected IConnectionPrivateImplementation connection;


    public MemoryAccess(IConnectionPrivateImplementation conn) throws DebugException
    {
        super(conn);
        // super(conn) has already run with the null value; the null check only stops the field
        // from being set.
        if (conn == null) {
            throw new DebugException(Messages.CONNECTION_TYPE_UNKNOWN); 
        }
        this.connection = conn;
    }

    /**
     * Reads memory.
     * 
     * @param address
     *            the start of the block to read
     * @param size
     *            the number of bytes to read
     * @param accessWidth
     *            the access width to be used to read the memory.
     * @param useImageIfAvailable
     *            a flag indicating whether to read from the image file if it is available.
     * @return an array containing the data read
     * @throws DebugException
     *             if an error occurs during read memory
     * @throws MemoryException
     *             if memory access is not available
     * 
     */
    @Override
    public byte[] readMemory(IExecutionContext execContext, 
                             IAddress address, int size, int accessWidth, 
                             boolean useImageIfAvailable) throws DebugException, MemoryException
    {
        // Checks that the connection is connected before any logging or target access.
        connection.checkConnected();
        if (log.isDebugEnabled()) {
            log.debug("Read " + size + " bytes from " + address.toString() + " with access width " + accessWidth);
        }

        try {
            // The returned value is discarded; the call only checks that the target has memory
            // access, turning its DebugException into a MemoryException.
            connection.getTargetConnection().getMemoryAccess();
        }
        catch (DebugException e) {
            throw new MemoryException(Messages.MEMORY_ACCESS_NOT_AVAILABLE);
        }

        int leftPad = 0;
        int rightPad = 0;
        int readSize = size;
        
        // accessWidth is in bits, and 0 disables padding. Example with 32 bits at 0x1003 and size
        // 2: the unit is 4 bytes, leftPad = 3 and the last byte 0x1004 gives rightPad = 3. The
        // read then starts at 0x1000 with readSize 8.
        if (accessWidth != 0) {
            // Widths under 8 bits round up to one byte, which keeps the mask in getLeftPad from
            // becoming -1.
            int accessWidthInBytes = Math.max(accessWidth/8,1);
            leftPad = getLeftPad(address, accessWidthInBytes);

            // The right pad is measured from the last requested byte, not from one past it.
            rightPad = getRightPad(address.addOffset(size-1), accessWidthInBytes);

            if (leftPad != 0) {
                address = address.addOffset(-leftPad);
                readSize += leftPad;
            }
            if (rightPad != 0) {
                readSize += rightPad;
            }
        }
                
        final byte[] read = new byte[readSize];
        final IAddressRange range = AddressRangeFactory.getAddressRange(address, readSize);
        // A zero-length request returns the empty array without consulting the memory manager.
        if (readSize > 0)
        {
            final IMemoryManager memoryManager = connection.getMemoryContext().getMemoryManager();
            // The region lookup runs as an engine task through the connection. No matching region
            // means the read is denied at the range start.
            List<MemoryTableProperties> regions =
                connection.execute(new IEngineTask<DebugException, List<MemoryTableProperties>>()
                {
                    @Override
                    public List<MemoryTableProperties> run() throws DebugException
                    {
                        List<MemoryTableProperties> readers = memoryManager.getProperties(range);
                        if (readers.isEmpty())
                            throw new DebugException(Messages.MEMORY_READ_DENIED.format(range.getStart()));
                        return readers;
                    }
                });
            // Checks the requested width against the regions before any handler is called.
            checkAccessWidths(regions, accessWidth);
            List<IMemoryHandler> handlers =
                memoryManager.getHandlerManager().getHandlers(range, IMemoryHandlerManager.MemoryOp.READ);

            // ReadOp fills the read buffer as it visits the handlers and regions across the range.
            ReadOp readOp = new ReadOp(useImageIfAvailable, read);
            readOp.visitRange(execContext, range, handlers, regions, accessWidth);
            // Drops the padding by copying size bytes starting at offset leftPad. In the example
            // above that is read[3] and read[4], for 0x1003 and 0x1004. With width 0 the buffer is
            // returned as is.
            if (accessWidth != 0) {
                byte[] result = new byte[size];
                System.arraycopy(read, leftPad, result, 0, size);
                return result;
            }
                        
        }
        return read;
    }

    /**
     * Writes memory.
     * 
     * @param address
     *            the start of the block in which to write
     * @param data
     *            the data to be written
     * @param accessWidth
     *            the access width to be used to write the memory.
     * @throws DebugException
     *             if an error occurs during write memory
     * @throws MemoryException
     *             if the data could not be written
     * 
     */
    @Override
    public void writeMemory(IExecutionContext execContext,
                            IAddress address,  
                            byte[] data, int accessWidth, 
                            IWriteMemoryListener listener) throws DebugException, MemoryException
    {
        connection.checkConnected();
        if (log.isDebugEnabled()) {
            log.debug("Write " + data.length + " bytes to " + address.toString() + " with access width " + accessWidth);
        }
        
        try {
            connection.getTargetConnection().getMemoryAccess();
        }
        catch (DebugException e) {
            throw new MemoryException(Messages.MEMORY_ACCESS_NOT_AVAILABLE);
        }

        int writeSize = data.length;
        
        // Widens the write the same way as readMemory, but the pad bytes are read from the target
        // so neighbouring bytes keep their values.
        if (accessWidth != 0) {
            int accessWidthInBytes = Math.max(accessWidth/8,1);
            int leftPadSize = getLeftPad(address, accessWidthInBytes);

            int rightPadSize = getRightPad(address.addOffset(writeSize-1), accessWidthInBytes);

            byte[] leftPad = null;
            byte[] rightPad = null;
            
            // The right pad is read before address moves, so it comes from just after the caller's
            // data.
            if (rightPadSize != 0) {
                rightPad = readMemory(execContext, address.addOffset(writeSize), rightPadSize, accessWidth);
                writeSize += rightPadSize;
            }

            // The left pad is read from the new aligned start. Example with 32 bits at 0x1001 and
            // 2 bytes: leftPad = 1 and rightPad = 1, so 0x1003 and 0x1000 are read, and 4 bytes
            // are written from 0x1000.
            if (leftPadSize != 0) {
                address = address.addOffset(-leftPadSize);
                leftPad = readMemory(execContext, address, leftPadSize, accessWidth);
                writeSize += leftPadSize;
            }
            
            // A new buffer is built only when padding was added, laid out as left pad, caller
            // data, right pad.
            if (writeSize != data.length) {
                byte[] newData = new byte[writeSize];

                if (leftPadSize > 0) {
                    System.arraycopy(leftPad, 0, newData, 0, leftPadSize);
                }
                System.arraycopy(data, 0, newData, leftPadSize, data.length);
                
                if (rightPadSize > 0) {
                    System.arraycopy(rightPad, 0, newData, data.length+leftPadSize, rightPadSize);
                }
                
                data = newData;
            }
        }
        
        // Empty data writes nothing.
        if (data.length > 0)
        {
            final IAddressRange range = AddressRangeFactory.getAddressRange(address, data.length);
            IMemoryManager memoryManager = connection.getMemoryContext().getMemoryManager();
            // Unlike readMemory, this lookup is not run as an engine task. Here the write is also
            // denied when there are no write handlers.
            List<MemoryTableProperties> regions = memoryManager.getProperties(range);
            List<IMemoryHandler> handlers =
                memoryManager.getHandlerManager().getHandlers(range, IMemoryHandlerManager.MemoryOp.WRITE);
            if (regions.isEmpty() || handlers.isEmpty())
                throw new DebugException(Messages.MEMORY_WRITE_DENIED.format(range.getStart()));
            checkAccessWidths(regions, accessWidth);
            // WriteOp gets the connection and the listener.
            WriteOp op = new WriteOp(connection, data, listener);
            op.visitRange(execContext, range, handlers, regions, accessWidth);
        }
    }
    
    /**
     * Despite its name, accessWidth here is in bytes and must be a power of two for the mask to
     * work. Example: 0x1006 & 3 = 2 bytes back to the unit start.
     */
    public int getLeftPad(IAddress address, int accessWidth) throws DebugException 
    {
        long val = (address.getAddress() & (accessWidth-1));
        return (int)val;
    }
    
    /**
     * Counts the bytes after address up to the end of its unit. Example: 0x1006 with 4 bytes gives
     * 3 - 2 = 1.
     */
    public int getRightPad(IAddress address, int accessWidth) throws DebugException 
    {
        return (accessWidth-1) - getLeftPad(address, accessWidth);
    }
}
