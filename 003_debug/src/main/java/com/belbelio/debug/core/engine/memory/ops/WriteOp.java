/*
 * Writes a caller-supplied byte array to a target address range, chunk by chunk as
 * MemoryOperation.visitRange calls performOp. checkRegion refuses chunks in regions without write
 * access. performOp copies the chunk's slice of the array, hands it to the first accessor that
 * does not throw UnsupportHandledMemoryOperation, announces the write with a MemoryWriteEvent and
 * returns the slice length. Whether a chunk succeeds, fails or finds no accessor, the memory
 * manager's cached regions are flushed afterwards.
 */
package com.belbelio.debug.core.engine.memory.ops;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.MemoryWriteEvent;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;

/**
 * This class defines a target memory "write" operation.
 */
public class WriteOp extends MemoryOperation<WriteOp.RelevantProps>
{
    /**
     * Source for the whole visited range: index n in the array goes to the range start plus n.
     */
    private final byte[] data;
    /**
     * Shared by every chunk's accessor write, so the same listener sees all of them.
     */
    private final IWriteMemoryListener listener;
    private final IConnection connection;
    

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
    public WriteOp(IConnection connection, byte[] data, IWriteMemoryListener listener)
    {
        this.connection = connection;
        this.data = data;
        this.listener = listener;
    }
    
    /**
     * write checks that the region in question is writeable
     */
    @Override
    protected void checkRegion(Tuple<IAddressRange, RelevantProps> region, IAddress opStart) throws DebugException {
        // Throwing here ends the visit, after earlier chunks have already been written.
        if (!region.tb.canWrite) {
            throw new DebugException(Messages.MEMORY_WRITE_DENIED.format(opStart));
        }
    }

    /*
     * no state is kept between calls to perform op
     */
    @Override
    protected int performOp(IExecutionContext execContext, IMemoryHandler handler, Tuple<IAddressRange, RelevantProps> props, IAddress opStart, long length,
    		long offset, long width) throws DebugException {
        try
        {
            for (ITargetMemoryAccess accessor : handler.getMemoryAccessors())
            {
                try
                {
                    // Example: a chunk at offset 0x20 of length 0x10 writes data[0x20] through
                    // data[0x2F]; the slice is rebuilt for each accessor tried.
                    byte[] temp = new byte[(int)length];
                    System.arraycopy(data, (int)offset, temp, 0, temp.length);
                    boolean verify = props.tb.verify;
                    
                	if (0 == width) {
                		width = props.tb.width;
                	}
                    accessor.writeMemory(execContext, opStart, temp, (int)width, verify, listener);
                    
                    MemoryWriteEvent event = new MemoryWriteEvent(connection, execContext);
                    connection.getEventSource().sendEvent(event);
                    // Returning the full length lets visitRange go on to the next handler or
                    // region boundary.
                    return temp.length;
                }
                catch (UnsupportHandledMemoryOperation uhmo)
                {
                    continue;
                }
            }
        } finally {
            // Runs on success, on any exception and before the final throw, so every call flushes
            // the cache once.
            connection.getMemoryContext().getMemoryManager().flushAllCachedRegions();
        }
        // Reached when the handler has no accessors or all of them throw
        // UnsupportHandledMemoryOperation.
        throw new DebugException(Messages.MEMORY_WRITE_DENIED.format(opStart));
    }

    /*
     * Simply wraps up the relevant props.
     */
    @Override
    protected RelevantProps constructRelevantProps(MemoryTableProperties region) throws DebugException {
        return new RelevantProps(region);
    }

    /**
     * Simple bean wrapping up properties relevant to this operation.
     */
    final static class RelevantProps {
        private final long width;
        private final boolean canWrite;
        private final boolean verify;
        
        /**
         * prop extractor
         * @param props props to mangle must not be null.
         */
        public RelevantProps(MemoryTableProperties props) throws DebugException
        {
            if (props.hasAccessWidth()) {
                    width = props.getAccessWidth();
            } else {
                    width = 0L; //width unspecified
            }
            canWrite  = props.hasWriteAccess() && props.getWriteAccess();
            // Verify is on only when the region asks for write verification and is also readable,
            // the same rule FillOp uses.
            verify = props.hasVerifyWrite() && props.getVerifyWrite() && props.hasReadAccess() && props.getReadAccess();
        }
        
        /*
         * result must have all relevant fields equal.
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            if (null != o && o instanceof RelevantProps) {
                RelevantProps asProps = (RelevantProps)o;
                // All three fields must match for visitRange to merge neighbouring regions into
                // one chunk.
                if (this.width == asProps.width && this.canWrite == asProps.canWrite && this.verify == asProps.verify) {
                    return true;
                }
            } 
            return false;         
        }
        
        public int hashCode()
        {
            // canWrite sets the top bit and verify bit 23, so equal props always hash equally.
            return (int)this.width | (this.canWrite ? 0x80000000 : 0x00000000) | (this.verify ? 0x800000: 0x000);
        }
    }
}
