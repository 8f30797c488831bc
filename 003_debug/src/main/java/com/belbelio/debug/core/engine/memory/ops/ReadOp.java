/*
 * Reads a target address range into a caller-supplied byte array, chunk by chunk as
 * MemoryOperation.visitRange calls performOp. checkRegion refuses any chunk in a region without
 * read access before it is read. performOp tries the handler's accessors in order, skips those
 * that throw UnsupportHandledMemoryOperation, and copies the first result into the array at the
 * chunk's offset. The flag given to the constructor is passed to every accessor read unchanged.
 */
package com.belbelio.debug.core.engine.memory.ops;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;

/**
 * This class defines a target memory "read" operation.
 */

public class ReadOp extends MemoryOperation<ReadOp.RelevantProps>
{
    /**
     * Destination for the whole visited range: index n holds the byte at the range start plus n,
     * so it must be at least as long as the range.
     */
    private final byte[] read;
    private final boolean useImageIfAvailable;
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
    public ReadOp(boolean useImageIfAvailable, byte[] read)
    {
        this.read = read;
        this.useImageIfAvailable = useImageIfAvailable;
    }

    /**
     * read checks that the region in question is readable
     */
    @Override
    protected void checkRegion(Tuple<IAddressRange, RelevantProps> region, IAddress opStart) throws DebugException {
        // Throwing here ends the visit; chunks from earlier regions are already copied into the
        // array.
        if (!region.tb.canRead) {
            throw new DebugException(Messages.MEMORY_READ_DENIED.format(opStart));
        }
    }

    /*
     * no state is kept between calls to perform op
     */
    @Override
    protected int performOp(IExecutionContext execContext, IMemoryHandler handler, Tuple<IAddressRange,RelevantProps> relevantProps
    		               , IAddress opStart, long length, long offset, long width) throws DebugException {
    	
        for (ITargetMemoryAccess accessor : handler.getMemoryAccessors())
        {
            try
            {
                // fall back to the region's access width when none was requested
                if (0 == width) {
                	// The adopted width stays in the parameter, so later accessors in the loop
                	// reuse it.
                	width = (int)relevantProps.tb.width;
                }
                byte[] temp = accessor.readMemory(execContext, opStart, (int)length, (int)width, useImageIfAvailable);
                System.arraycopy(temp, 0, read, (int)offset, temp.length);

                // The count actually read is returned; if it is below length, visitRange calls
                // again for the rest with the same handler and region, and a count of 0 ends the
                // visit.
                return temp.length;
            }
            catch (UnsupportHandledMemoryOperation uhmo)
            {
                continue;
            }
        }
        // Reached when the handler has no accessors or every one of them throws
        // UnsupportHandledMemoryOperation.
        throw new DebugException(Messages.MEMORY_READ_DENIED.format(opStart));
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
        private final boolean canRead;
        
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
            // Readable only when read access is both present and set; a region that does not state
            // it counts as unreadable.
            canRead  = props.hasReadAccess() && props.getReadAccess();
        }
        
        /*
         * result must have all relevant fields equal.
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            if (null != o && o instanceof RelevantProps) {
                RelevantProps asProps = (RelevantProps)o;
                if (this.canRead == asProps.canRead &&
                    this.width == asProps.width) {
                    return true;
                }
            } 
            return false;         
        }
        
        public int hashCode()
        {
            // Equal width and canRead give equal hashes, matching equals.
            return (int)this.width | (this.canRead ? 0xf0000000 : 0xe0000000);
        }
    }
}
