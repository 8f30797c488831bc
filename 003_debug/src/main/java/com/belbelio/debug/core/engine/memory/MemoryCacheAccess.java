package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.HexNumberHelper;

import java.util.Iterator;
import java.util.List;

/**
 * Direct-mapped cache of numEntries entries of entrySize bytes, laid out from the start of range.
 * Reads are served from entries. Writes and fills go straight to the handlers and then mark the
 * entries they touch as dirty. A failed entry load is stored and rethrown until the entry is
 * reloaded.
 */
public class MemoryCacheAccess implements ITargetMemoryAccess
{
    private final int entrySize;
    private final int numEntries;

    private final IAddressRange range;

    private final byte[][] cache;
    private final DebugException[] cacheError;
    private final IAddress[] lastReadFrom;
    private final boolean[] dirty;

    private final int block;
    
    private final List<ITargetMemoryAccess> handlers;
    private final IMemoryManager manager;
    private boolean preventDirty = false;
    private IExecutionContext previousExecContext;
    
    private static int DEFAULT_ENTRY_SIZE = 512;
    private static int DEFAULT_NUM_ENTRIES = 32;
    private static int RATIO = 4;
    
    private static final int MAX_READ_ENTRIES = 4;
    private static final int MAX_CACHE_BLOCKS = 16;
    /**
     * 16 * 512 * 32 = 262144 bytes.
     */
    private static final int MAX_CACHE_SIZE = MAX_CACHE_BLOCKS * (DEFAULT_ENTRY_SIZE * DEFAULT_NUM_ENTRIES);
    
    /**
     * Computes the default entry size ({@code kind == 1}) or number of entries
     * (any other value) for a cache over the given range.
     */
    private static int getDefaults(IAddressRange range, int kind) throws DebugException
    {
        // The range is inclusive, hence the + 1.
        long regionSize = range.getEnd().offsetFrom(range.getStart()) + (long)1;
        int entries = DEFAULT_NUM_ENTRIES;
        int size = DEFAULT_ENTRY_SIZE;        
        // A region smaller than one entry gets a single entry exactly the size of the region.
        if (regionSize < DEFAULT_ENTRY_SIZE) {
                entries = 1;
                size = (int)regionSize;
        }
        else if (regionSize > (MAX_CACHE_SIZE * RATIO)){
            entries = entries * MAX_CACHE_BLOCKS;
        }
        else {
            // Ceiling division, so the cache covers the whole region. For example, 1300 bytes
            // gives 3 entries and 1 MiB gives 2048.
            entries = (int)((regionSize + (long)size - (long)1) / (long)size);
            if (entries <= 0) entries = 1;
        }
        
        if (kind == 1) {
            // entry size
            return size;
        }

        return entries;
    }
    
    public MemoryCacheAccess(IAddressRange range, IMemoryManager manager, List<ITargetMemoryAccess> handlers) 
    throws DebugException
    {
    	this(range, getDefaults(range,1), getDefaults(range,2), manager, handlers); 
    }
    
    public MemoryCacheAccess(IAddressRange range, int entrySize, int numEntries, IMemoryManager manager, List<ITargetMemoryAccess> handlers)
        throws DebugException
    {
    	this.handlers = handlers;
        // The number of bytes one pass of the cache covers. Addresses that are a multiple of block
        // apart map to the same entry.
        block = numEntries * entrySize;

        this.range = range;
        this.entrySize = entrySize;
        this.numEntries = numEntries;
        this.manager = manager;

        cache = new byte[numEntries][entrySize];
        cacheError = new DebugException[numEntries];
        dirty = new boolean[numEntries];
        lastReadFrom = new IAddress[numEntries];

        // Every entry starts dirty, so the first read of each one loads from the target.
        forcedFlush();
    }

    public void flush()
    {
        // Ignored while preventDirty is set; forcedFlush always clears the cache.
        if (!preventDirty) forcedFlush();
    }
    
    public void forcedFlush()
    {
        for (int i = 0; i < numEntries; i++) {
            dirty[i] = true;
            lastReadFrom[i] = null;
            cacheError[i] = null;
        }
        previousExecContext = null;
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth,
                             boolean useImageIfAvailable) 
        throws DebugException, MemoryException
    {
      // Any DebugException from the cached path, including a stored entry error, falls back to a
      // direct, uncached read.
      if (manager.useCache()) {
        try {
            return read(execContext, address, size, accessWidth, useImageIfAvailable);
        }
        catch (DebugException e) {
            // bypass the cache and read directly from the handlers...
        }
      }
        return readMemoryFromUnderlyingHandler(execContext, address, size, accessWidth, useImageIfAvailable);
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException, MemoryException,
        UnsupportHandledMemoryOperation
    {
        return readMemory(execContext, address, size, 0, false);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify, IWriteMemoryListener mwl)
        throws DebugException, MemoryException
    {
        // A different execution context invalidates every entry. Only read() records
        // previousExecContext, so a write alone leaves it unchanged.
        if (!execContext.equals(previousExecContext)) {
            forcedFlush();
        }
        
        // Handlers are tried in list order and the first supported one wins. Unsupported handlers
        // are removed from the shared list for good, so later writes skip them. Reads never remove
        // handlers.
        Iterator<ITargetMemoryAccess> it = handlers.iterator();
        while (it.hasNext())
        {
            ITargetMemoryAccess access = it.next();
            try
            {
                access.writeMemory(execContext, address, data, accessWidth, verify, mwl);
                // Entries are marked dirty only after the write succeeds; a failed write leaves
                // the cache as it was.
                setDirty(address, data.length);
                return;
            }
            catch (UnsupportHandledMemoryOperation e)
            {
                // the handler does not support this operation, so drop it from the list
                it.remove();
            }
        }
        // Reached when no handler supports the write. The list is then empty, so later writes fail
        // here at once.
        throw new DebugException(Messages.MEMORY_WRITE_FAILED.format(address, HexNumberHelper.longToHexString(data.length)));
    }
    
    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify)
        throws DebugException, MemoryException
    {
        if (!execContext.equals(previousExecContext)) {
            forcedFlush();
        }
        
        Iterator<ITargetMemoryAccess> it = handlers.iterator();
        while (it.hasNext())
        {
            ITargetMemoryAccess access = it.next();
            try
            {
                access.writeMemory(execContext, address, data, accessWidth, verify);
                setDirty(address, data.length);
                return;
            }
            catch (UnsupportHandledMemoryOperation e)
            {
                // the handler does not support this operation, so drop it from the list
                it.remove();
            }
        }
        throw new DebugException(Messages.MEMORY_WRITE_FAILED.format(address, HexNumberHelper.longToHexString(data.length)));
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, boolean verify) throws DebugException,
        MemoryException
    {
        writeMemory(execContext, address, data, 0, verify);
    }

    /**
     * Three paths: the read fits in the first entry; the read is at most MAX_READ_ENTRIES *
     * entrySize bytes and is copied entry by entry; or the read is larger and goes straight to the
     * handlers, uncached.
     */
    private byte[] read(IExecutionContext execContext, IAddress address, int size, int accessWidth, boolean useImageIfAvailable) throws MemoryException,
        DebugException
    {
        if (!execContext.equals(previousExecContext)) {
            forcedFlush();
        }
        
        int offset = getOffset(address);
        byte[] result = new byte[size];

        // Bytes left in the first entry. For example, with entrySize 512 and offset 500, this is
        // 12.
        int firstEntryPad = entrySize - offset;
        if (size <= firstEntryPad) {
            byte[] entry = readEntry(execContext, address, accessWidth, useImageIfAvailable);
            System.arraycopy(entry, offset, result, 0, size);
        }
        else if (size <= (entrySize * MAX_READ_ENTRIES)) {
            // we read the multirange one piece at a time.
            int read = 0;
            IAddress readAddress = address;

            // The limit tests size only, so an unaligned start can touch one more entry. With
            // offset 500 and size 2048, five entries are read: 12 + 3 * 512 + 500 bytes.
            byte[] entry = readEntry(execContext, readAddress, accessWidth, useImageIfAvailable);
            System.arraycopy(entry, offset, result, 0, firstEntryPad);
            readAddress = readAddress.addOffset(firstEntryPad);
            read = firstEntryPad;
            size -= firstEntryPad;

            // are there any full block to deal with ?
            while (size > entrySize) {
                entry = readEntry(execContext, readAddress, accessWidth, useImageIfAvailable);
                System.arraycopy(entry, 0, result, read, entrySize);
                readAddress = readAddress.addOffset(entrySize);
                read += entrySize;
                size -= entrySize;
            }

            // deal with the last partial block.
            entry = readEntry(execContext, readAddress, accessWidth, useImageIfAvailable);
            // The loop leaves 1 to entrySize bytes here, so an exact full entry is copied in this
            // final step.
            System.arraycopy(entry, 0, result, read, size);
        }
        else {
            result = readMemoryFromUnderlyingHandler(execContext, address, size, accessWidth, useImageIfAvailable);
        }

        // Set only after a successful read, so a failed read triggers another flush on the next
        // call.
        previousExecContext = execContext;
        return result;
    }

    private byte[] readEntry(IExecutionContext execContext, IAddress address, int accessWidth, boolean useImageIfAvailable) throws MemoryException, DebugException
    {
        int cacheEntry = getCacheEntry(address);
        int offset = getOffset(address);

        IAddress baseAddress = address.addOffset(-offset);
        // Reload when the entry is dirty or currently holds a different base address that aliases
        // to it.
        if (dirty[cacheEntry] || !baseAddress.equals(lastReadFrom[cacheEntry])) {
            int read = entrySize;

            // shorten the read if the entry would run past the end of the range
            long lpad = baseAddress.addOffset(entrySize).offsetFrom(range.getEnd()) - 1;
            if (lpad > 0) {
                read -= (int)lpad;
            }

            try {
                // get the data and load the cache
                dirty[cacheEntry] = false;
                lastReadFrom[cacheEntry] = baseAddress;
                // Rounds the target read up to a multiple of 4 bytes and keeps only the first read
                // bytes. For example, 254 is read as 256.
                if (read % 4 != 0) {
                    int readNew = read;

                    // make sure we do not read any
                    // fractional words.
                    while (readNew % 4 != 0) {
                        readNew++;
                    }
                    byte[] data = readMemoryFromUnderlyingHandler(execContext, baseAddress, readNew, accessWidth, useImageIfAvailable);
                    // Near the range end the entry array is shorter than entrySize.
                    cache[cacheEntry] = new byte[read];
                    System.arraycopy(data, 0, cache[cacheEntry], 0, read);
                }
                else {
                    cache[cacheEntry] = readMemoryFromUnderlyingHandler(execContext, baseAddress, read, accessWidth, useImageIfAvailable);
                }

                cacheError[cacheEntry] = null;
            }
            catch (DebugException de) {
                cacheError[cacheEntry] = de;
            }
        }

        if (cacheError[cacheEntry] != null) {
            throw cacheError[cacheEntry];
        }

        // The cached array itself is returned. read() only copies out of it, so callers never
        // receive it.
        return cache[cacheEntry];
    }

    private int getCacheEntry(IAddress address) throws AddressFormatException
    {
        // Entries are aligned to the range start, not to absolute addresses. For example, with
        // entrySize 512 and block 16384, offset 0x4200 maps to entry 1, the same entry as offset
        // 0x200.
        return (int)(address.offsetFrom(range.getStart()) % block / entrySize);
    }

    private int getOffset(IAddress address) throws AddressFormatException
    {
        return (int)(address.offsetFrom(range.getStart()) % entrySize);
    }

    /**
     * Marks every entry that the size bytes starting at address touch, stepping from the base of
     * the entry that holds address.
     */
    private void setDirty(IAddress address, long size) throws AddressFormatException
    {
        long offset = -getOffset(address);

        while (offset < size) {
            dirty[getCacheEntry(address.addOffset(offset))] = true;
            offset += entrySize;
        }
    }

    /**
     * Sets the prevent dirty flag which will stop the cache being flushed.
     * 
     * @param preventDirty
     *            The new value to set on the prevent dirty flag
     */
    public void preventDirty(boolean preventDirty)
    {
        this.preventDirty = preventDirty;
    }

    /**
     * Returns whether or not the prevent dirty flag is set.
     * 
     * @return {@code true} if prevent dirty is set, {@code false} otherwise.
     */
    public boolean preventsDirty()
    {
        return preventDirty;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("MemoryCache(range=").append(range).append(",handler=").append(handlers).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public IAddressRange getRange()
    {
        return range;
    }

    public List<ITargetMemoryAccess> getHandlers()
    {
        return handlers;
    }

    /**
     * @param execContext A valid execution context object.
     * @param address     The start address to read.
     * @param size        The size in bytes from the start address to read.
     * @param accessWidth The access width to use when reading (0 implies auto-access width).
     * @param useImageIfAvailable Whether we should attempt to read from the Image if available.
     * 
     * @return The bytes that were read from the given address, for size bytes.
     * 
     * @throws DebugException
     *             if no handler could read the memory
     * @throws MemoryException
     */
    private byte[] readMemoryFromUnderlyingHandler(IExecutionContext execContext, IAddress address, int size, int accessWidth, boolean useImageIfAvailable) throws MemoryException, DebugException
    {
       // Handlers that reject a read are skipped but, unlike for writes, stay in the list.
       Iterator<ITargetMemoryAccess> it = handlers.iterator();
        while (it.hasNext())
        {
            ITargetMemoryAccess access = it.next();
            try {
                return access.readMemory(execContext, address, size, accessWidth, useImageIfAvailable);
            }
            catch (UnsupportHandledMemoryOperation e)
            {
                // try the next handler
            }
        }
        throw new DebugException(Messages.MEMORY_READ_FAILED.format(address, HexNumberHelper.longToHexString(size)));
    }

    @Override
    public void fillMemory(IExecutionContext execContext, IAddress address, long pattern, int iterations, int patternWidth, boolean verify, IWriteMemoryListener mwl) throws DebugException, MemoryException
    {
        
        if (!execContext.equals(previousExecContext)) {
            forcedFlush();
        }
        
        // Length in bytes is patternWidth in bits / 8 times iterations. For example, a 32-bit
        // pattern repeated 10 times gives 40. Unlike a write, the entries are marked dirty before
        // the fill is attempted.
        long length = (long)(patternWidth / 8) * iterations;
        setDirty(address, length);

        Iterator<ITargetMemoryAccess> it = handlers.iterator();
        while (it.hasNext())
        {
            ITargetMemoryAccess access = it.next();
            try
            {
                access.fillMemory(execContext, address, pattern, iterations, patternWidth, verify, mwl);
                return;
            }
            catch (UnsupportHandledMemoryOperation e)
            {
                // the handler does not support this operation, so drop it from the list
                it.remove();
            }
        }
        throw new DebugException(Messages.MEMORY_FILL_FAILED.format(address, HexNumberHelper.longToHexString(length)));
    }

}
