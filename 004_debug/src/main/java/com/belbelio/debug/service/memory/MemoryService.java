/*
 * Reads, writes and fills target memory, and answers byte-order and instruction-set queries for
 * the debug service. Reads go straight to the connection's data memory access, optionally after
 * flushing the memory manager's caches. Writes, fills and cache invalidation are built as command
 * strings and run by the proxy via WriteCommandGenerator. Read and query methods given a null
 * execution context fall back to the interpreter's current one. readMemoryBlocks splits a range by
 * the memory manager's region properties, reads each readable piece, then merges neighbours whose
 * attributes match.
 */
package com.belbelio.debug.service.memory;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.IMemoryService;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.service.variables.WriteCommandGenerator;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.List;

public class MemoryService implements IMemoryService {
    static final Log log = LogFactory.getLog(MemoryService.class);
    private final DebugServiceProxy proxy;

    public MemoryService(DebugServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int length, boolean useCache) throws DebugException {
        return readMemory(execContext, address, length, 0, useCache);
    }

    @Override
    public byte[] readMemory(IAddress address, int length, boolean useCache) throws DebugException {
        return readMemory(address, length, 0, useCache);
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int length, int accessWidth, boolean useCache) throws DebugException {
        if (accessWidth < 0) {
            throw new IllegalArgumentException("accessWidth < 0: " + accessWidth);
        }

        if (length < 0) {
            throw new IllegalArgumentException("length < 0: " + length);
        }

        IConnection cn = this.proxy.getConnection();

        // With useCache false, every cached region is flushed before the read, not just those
        // overlapping the requested range.
        if (!useCache) {
            cn.getMemoryContext().getMemoryManager().flushAllCachedRegions();
        }
        if (execContext == null) {
            execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
        }
        return cn.getDataMemoryAccess().readMemory(execContext, address, length, accessWidth, false);
    }

    @Override
    public byte[] readMemory(IAddress address, int length, int accessWidth, boolean useCache) throws DebugException {
        return readMemory(null, address, length, accessWidth, useCache);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] bytes) throws DebugException {
        writeMemory(execContext, address, 0, bytes);
    }

    @Override
    public void writeMemory(IAddress address, byte[] bytes) throws DebugException {
        writeMemory(address, 0, bytes);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, int accessWidth, byte[] bytes) throws DebugException {
        if (accessWidth < 0) {
            throw new IllegalArgumentException("accessWidth < 0: " + accessWidth);
        }

        // Builds a command such as "memory set <address> <width> {(unsigned char)b0,(unsigned
        // char)b1}", with each byte rendered by HexNumberHelper; an empty array gives "{}".
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("memory set ");
        sbuf.append(address.toString());
        sbuf.append(" ");
        sbuf.append(accessWidth);
        sbuf.append(" ");

        appendLiteral(sbuf, bytes);

        if (log.isTraceEnabled()) {
            log.trace(sbuf.toString());
        }

        // WriteCommandGenerator receives the requested context, which may be null, and the
        // interpreter's current one. The proxy executes whatever command it returns.
        this.proxy.execute(WriteCommandGenerator.apply(execContext, this.proxy.getInterpreterState().getCurrentExecutionContext(), sbuf.toString()));
    }

    private void appendLiteral(StringBuffer buf, byte[] bytes) {
        buf.append("{");
        // The separator starts empty and becomes a comma after the first byte, so three bytes give
        // three casts and two commas.
        String separator = "";
        for (byte b: bytes) {
            buf.append(separator);
            buf.append("(unsigned char)");
            buf.append(HexNumberHelper.toHexString(b));
            separator = ",";
        }
        buf.append("}");
    }

    @Override
    public void fillMemory(IExecutionContext execContext, IAddress startAddress,
            IAddress endAddress, int size, String expression) throws DebugException {
        // The expression is appended verbatim after start, end and size, for example "memory fill
        // <start> <end> 4 <expression>".
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("memory fill ");
        sbuf.append(startAddress.toString());
        sbuf.append(" ");
        sbuf.append(endAddress.toString());
        sbuf.append(" ");
        sbuf.append(size);
        sbuf.append(" ");
        sbuf.append(expression);
        if (log.isTraceEnabled()) {
            log.trace(sbuf.toString());
        }
        this.proxy.execute(WriteCommandGenerator.apply(execContext, this.proxy.getInterpreterState().getCurrentExecutionContext(), sbuf.toString()));
    }

    @Override
    public void writeMemory(IAddress address, int accessWidth, byte[] bytes) throws DebugException {
        writeMemory(null, address, accessWidth, bytes);
    }

    @Override
    public ByteOrder getByteOrder(IExecutionContext execContext, IAddress address) {
        // Returns null instead of throwing when the byte order cannot be determined.

        try {
            // The null-context fallback sits inside the try, so a DebugException raised while
            // resolving the context also ends in null.
            if (execContext == null) {
                execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
            }
            return this.proxy.getConnection().getMemoryContext().getMemoryByteOrder(execContext, address);
        } catch (DebugException e) {
            return null;
        }
    }

    @Override
    public ByteOrder getByteOrder(IAddress address) {
        return getByteOrder(null, address);
    }

    @Override
    public IInstructionSet getInstructionSet(IExecutionContext execContext, IAddress address) {
        // Returns null instead of throwing when the instruction set cannot be determined.

        try {
            if (execContext == null) {
                execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
            }
            return this.proxy.getConnection().getCodeMemoryAccess().getInstructionSet(execContext, address);
        } catch (DebugException e) {
            return null;
        }
    }

    @Override
    public IInstructionSet getInstructionSet(IAddress address) {
        return getInstructionSet(null, address);
    }

    @Override
    public IDebugService getDebugService() {
        return this.proxy.getDebugService();
    }

    @Override
    public List<IMemoryBlock> readMemoryBlocks(IExecutionContext execContext, IAddress address, int length, int requestedAccessWidth, boolean useCache)
            throws DebugException {

        IConnection cn = this.proxy.getConnection();

        IMemoryContext memoryContext = cn.getMemoryContext();

        // Rejects a range whose last address, address plus length - 1, compares below its start,
        // meaning the range would run past the end of the address space. Length 0 skips the check
        // because length - 1 would be -1.
        if (length > 0 &&
                address.compareTo(address.addOffset(length - 1)) > 0) {
            throw new DebugException(Messages.READ_OFF_END_OF_MEMORY.format(length, address));
        }

        IAddressRange range = AddressRangeFactory.getAddressRange(address, length);
        List<IMemoryBlock> blocks = new ArrayList<IMemoryBlock>();

        if (!useCache) {
            cn.getMemoryContext().getMemoryManager().flushAllCachedRegions();
        }

        if (execContext == null) {
            execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
        }

        // Each region reported for the range becomes one block, clipped to the request. For
        // example, region 0x1000-0x1FFF against a request of 0x1000 bytes at 0x1800 (end 0x27FF)
        // gives block 0x1800-0x1FFF with size 0x7FF + 1 = 0x800.
        List<MemoryTableProperties> regions = memoryContext.getMemoryManager().getProperties(range);
        for (MemoryTableProperties region : regions) {
            IAddressRange regionRange = region.getRange();
            IAddress blockStart = regionRange.getStart();
            IAddress blockEnd = regionRange.getEnd();
            if (blockStart.compareTo(range.getStart()) < 0) {
                blockStart = range.getStart();
            }
            if (blockEnd.compareTo(range.getEnd()) > 0) {
                blockEnd = range.getEnd();
            }

            IAddressRange blockRange = AddressRangeFactory.getAddressRange(blockStart, blockEnd);
            int size = (int)blockEnd.offsetFrom(blockStart) + 1;
            int accessWidth = requestedAccessWidth;
            // A requested width of 0 takes the region's width when the region declares one; a
            // nonzero request always overrides the region's width.
            if (requestedAccessWidth == 0 &&
                    region.hasAccessWidth()) {
                accessWidth = (int)region.getAccessWidth();
            }
            // A region that does not state read or write access counts as not readable or not
            // writable.
            boolean readable = false;
            if (region.hasReadAccess()) {
                readable = region.getReadAccess();
            }
            boolean writable = false;
            if (region.hasWriteAccess()) {
                writable = region.getWriteAccess();
            }
            byte[] data = null;
            DebugException error = null;
            // Only readable blocks are read. A failed read is stored in the block rather than
            // thrown, so one failing region does not stop the others.
            if (readable) {
                try {
                    data = cn.getDataMemoryAccess().readMemory(execContext, blockRange.getStart(), size, accessWidth, false);
                } catch (DebugException ex) {
                    error = ex;
                }
            }

            IMemoryBlock block = new MemoryBlock(blockRange, data, error, readable, writable, accessWidth);
            blocks.add(block);
        }
        return mergeBlocks(blocks);
    }

    @Override
    public List<IMemoryBlock> readMemoryBlocks(IAddress address, int length, int requestedAccessWidth, boolean useCache)
            throws DebugException {
        return readMemoryBlocks(null, address, length, requestedAccessWidth, useCache);
    }

    private List<IMemoryBlock> mergeBlocks(List<IMemoryBlock> blocks)
            throws AddressFormatException {

        // Walks the blocks in order, folding each into previousBlock while isMergable holds and
        // emitting previousBlock when a block breaks the run. The merged range runs from the first
        // block's start to the last block's end.
        List<IMemoryBlock> mergedBlocks = new ArrayList<IMemoryBlock>();
        IMemoryBlock previousBlock = null;

        for (IMemoryBlock block : blocks) {
            if (isMergable(block, previousBlock)) {
                IAddressRange mergedRange = AddressRangeFactory.getAddressRange(previousBlock.getAddressRange().getStart(), block.getAddressRange().getEnd());
                // Blocks without data merge into a block without data
                byte[] data = null;
                if (previousBlock.getBytes() != null) {
                    // The data is concatenated into a new array, earlier bytes first; isMergable
                    // guarantees both arrays are non-null here.
                    data = new byte[previousBlock.getBytes().length + block.getBytes().length];
                    System.arraycopy(previousBlock.getBytes(), 0, data, 0, previousBlock.getBytes().length);
                    System.arraycopy(block.getBytes(), 0, data, previousBlock.getBytes().length, block.getBytes().length);
                }
                // Attributes are taken from the later block; isMergable has already required them
                // to equal the earlier block's.
                previousBlock = new MemoryBlock(mergedRange, data, block.getError(), block.isReadable(), block.isWritable(), block.getAccessWidth());
            } else {
                if (previousBlock != null) {
                    mergedBlocks.add(previousBlock);
                }
                previousBlock = block;
            }
        }
        if (previousBlock != null) {
            mergedBlocks.add(previousBlock);
        }

        return mergedBlocks;
    }

    private boolean isMergable(IMemoryBlock block, IMemoryBlock previousBlock) {
        if (previousBlock == null) {
            return false;
        }
        if (previousBlock.isReadable() != block.isReadable() ||
                previousBlock.isWritable() != block.isWritable() ||
                previousBlock.getAccessWidth() != block.getAccessWidth() ||
                previousBlock.getError() != block.getError()) {
            return false;
        }

        // Blocks merge only when both have data or both lack it, never a mix.
        if (previousBlock.getBytes() == null &&
                block.getBytes() == null) {
            return true;
        } else if (previousBlock.getBytes() != null &&
                block.getBytes() != null) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void flushDebuggerMemoryCache() throws DebugException {

        StringBuffer sbuf = new StringBuffer();
        sbuf.append("memory debug-cache invalidate");
        if (log.isTraceEnabled()) {
            log.trace(sbuf.toString());
        }

        IExecutionContext execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
        // Invalidation goes through the same command path as writes, with the current context
        // passed as both the requested and the current context.
        this.proxy.execute(WriteCommandGenerator.apply(execContext, this.proxy.getInterpreterState().getCurrentExecutionContext(), sbuf.toString()));
    }

}
