/*
 * Fills a target address range with a repeating byte pattern, one chunk at a time as
 * MemoryOperation.visitRange calls performOp for each stretch bounded by a handler and a coalesced
 * region. For a 1, 2 or 4 byte pattern on a chunk whose start address and length are both
 * multiples of the pattern length, it first asks the handler's accessors to fill natively.
 * Otherwise, or when no accessor does, manualFill writes a buffer of repeated pattern through
 * memAccess. Every chunk, whether it succeeds or throws, ends by flushing the memory manager's
 * cached regions.
 */
package com.belbelio.debug.core.engine.memory.ops;

import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.MemoryWriteEvent;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;

import java.util.Arrays;

/**
 * This class defines a target memory "fill" operation.
 */
public class FillOp extends MemoryOperation<FillOp.RelevantProps>
{
	private final IConnection connection;
	private final IUpdatableProgressMonitor monitor;
	private final IMemoryAccess memAccess;
	/**
	 * Must be non-empty: its length divides the chunk start and length in performOp and sets the
	 * buffer step in manualFill.
	 */
	private final byte[] pattern;
	private final long value;
	
	/**
	 * @param connection connection whose memory is filled
	 * @param monitor progress monitor
	 * @param memAccess memory access used for the manual fill
	 * @param pattern pattern bytes to repeat
	 * @param value pattern as a value, used for accessor fills
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
	public FillOp(IConnection connection, IUpdatableProgressMonitor monitor, IMemoryAccess memAccess, byte[] pattern, long value)
	{
		this.connection = connection;
		this.monitor = monitor;
		this.memAccess = memAccess;
		this.pattern = pattern;
		this.value = value;
	}

	/**
	 * no precondition checks
	 */
    @Override
    protected void checkRegion(Tuple<IAddressRange, RelevantProps> relevantProps, IAddress readStart) throws DebugException {
    }
    
    /**
     * Turns the accessor's running total of bytes written into increments for the shared monitor,
     * and passes the monitor's cancel flag through; a fresh listener per accessor attempt starts
     * the total at zero. Example: reports of 100 then 250 bytes add 100 then 150.
     */
    private final class FillListener implements IWriteMemoryListener
    {
        int bytesWritten = 0;

        @Override
        public void stateChanged(WriteMemoryState state, String message)
        {
        }

        @Override
        public void updateProgress(int bytesWritten, int bytesToWrite)
        {
        	int increment = bytesWritten - this.bytesWritten;
        	monitor.increment(increment);
        	this.bytesWritten = bytesWritten;            
        }

        @Override
        public boolean isCancelled()
        {
            return monitor.isCancelled();
        }

    }
    /*
     * no state is kept between calls to perform op
     */
    @Override
    protected int performOp(IExecutionContext execContext, IMemoryHandler handler, Tuple<IAddressRange, RelevantProps> props, IAddress opStart, long length,
    		long offset, long width) throws DebugException {

        try {
        	
        	// A width of 0 means the caller asked for none, so the region's access width is used,
        	// which may itself be 0 when the region sets none.
        	if (0 == width) {
        		width = props.tb.width;
        	}
        	
        	IAddressRange opRange = AddressRangeFactory.getAddressRange(opStart, length);
        	boolean verify = props.tb.verify;

        	// Example with a 4 byte pattern: a chunk at 0x1000 of 0x40 bytes qualifies and becomes
        	// 16 iterations of a 32 bit value; a chunk at 0x1002 does not and is filled by hand.
        	if (opRange.getStart().getAddress() % pattern.length == 0
        			&& ((getRangeLength(opRange) % pattern.length) == 0)) {    	

        		switch (pattern.length) {

        		case 1:
        		case 2:
        		case 4:

        			for (ITargetMemoryAccess access: handler.getMemoryAccessors()) {

        				try {

        					IWriteMemoryListener listener = new FillListener();

        					int iterations = (int)(getRangeLength(opRange)/pattern.length);

        					access.fillMemory(execContext, opRange.getStart(), value, iterations, pattern.length * 8, verify, listener);

        					MemoryWriteEvent event = new MemoryWriteEvent(connection, execContext);
        					connection.getEventSource().sendEvent(event);	

        					// filled by the accessor, no manual fill needed
        					opRange = null;
        					// This break leaves the accessor loop; if every accessor throws
        					// UnsupportHandledMemoryOperation, or there are none, opRange stays
        					// set and the manual fill runs.
        					break;

        				} catch (UnsupportHandledMemoryOperation uhmo) {
        					continue; // this accessor can't fill, try the next one

        				} catch (FeatureNotSupportedException fnse) {
        					break; // fall back to the manual fill
        				}	
        			}
        			break;

        		default:
        			break;
        		}
        	}

        	if (null != opRange)  {
        		manualFill(execContext, length, width, opRange);
        	}

        } catch (Throwable all) {
        	// Flushes here too, so cached data is not kept after a failed fill, then rethrows the
        	// same exception.
        	connection.getMemoryContext().getMemoryManager().flushAllCachedRegions();
        	throw all;
        }
        
        // The whole chunk length is reported whichever path filled it, so visitRange moves on to
        // the next handler or region.
        int i = (int)length;
        connection.getMemoryContext().getMemoryManager().flushAllCachedRegions();
        return i;
    }

	private void manualFill(IExecutionContext execContext, final long length,
			long width, IAddressRange opRange) throws DebugException {
		// Buffer size is the range length capped at BUFFER_LENGTH, raised to at least one pattern,
		// then rounded up to whole patterns. Example: a 100 byte range with a 3 byte pattern gives
		// 102; a large range with a 7 byte pattern gives 30723.
		long bufferLength = getRangeLength(opRange);
		
		if (bufferLength > BUFFER_LENGTH) {
			bufferLength = BUFFER_LENGTH;
		}
		if (bufferLength < pattern.length) {
			bufferLength = pattern.length;	    		
		}
		
		//round the buffer length up to a whole number of patterns
		bufferLength = ((bufferLength + pattern.length - 1) / pattern.length) * pattern.length;  		
	
		byte[] buffer = new byte[(int)bufferLength];

		for (int i = 0; i < bufferLength; i += pattern.length) {
		    System.arraycopy(pattern, 0, buffer, i, pattern.length);
		}

		// Because every buffer holds whole patterns and each write starts where the last one
		// ended, the pattern continues unbroken across writes; the cancel flag is checked before
		// each one.
		for (IAddress address = opRange.getStart()
		        ; address.compareTo(opRange.getEnd()) <= 0 && !monitor.isCancelled()
		        ; address = address.addOffset(buffer.length))  {

		    int fillLength;

		    if (address.getAddress() + buffer.length <= opRange.getEnd().getAddress()) {
		        fillLength = buffer.length;
		        memAccess.writeMemory(execContext, address, buffer, (int)width);
		    } else {
		        // Tail write of only the bytes up to the range end. Example: range 0x1000-0x1063
		        // with a 102 byte buffer writes 0x63 + 1 = 100 bytes.
		        fillLength = (int) opRange.getEnd().offsetFrom(address)+1;
		        memAccess.writeMemory(execContext, address, Arrays.copyOf(buffer, fillLength), (int)width);	    	
		    }

		    monitor.increment(fillLength);

		    // Ends the loop right after the truncated tail write instead of stepping the address
		    // past the range end.
		    if (address.getAddress() + buffer.length > opRange.getEnd().getAddress()) {
		        break;
		    }
		}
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
            
            verify = getVerify(props);
        }
        
        /*
         * result must have all relevant fields equal.
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            // Props equal in width and verify let visitRange's coalescing merge neighbouring
            // regions into one chunk.
            if (null != o && o instanceof RelevantProps) {
                RelevantProps asProps = (RelevantProps)o;
            	if (this.width == asProps.width && this.verify == asProps.verify) {
                    return true;
                }
            } 
            return false;         
        }
        
        public int hashCode()
        {
            // Equal width and verify always give equal hashes, as equals needs; verify sets the
            // top bit.
            return (int)this.width | (this.verify ? 0x80000000 : 0x00000000);
        }
    }
    
	/**
	 * @param region region properties
	 * @return true if writes to the region should be verified, which needs read access
	 * @throws DebugException
	 */
	private static boolean getVerify(MemoryTableProperties region)
			throws DebugException {
		boolean verify = false;
		
		if (region.hasVerifyWrite() && region.getVerifyWrite()) {
			if (region.hasReadAccess() && region.getReadAccess()) {
				verify = true;
			}
		}
		return verify;
	}

	/**
	 * Upper bound in bytes (30720) on the manual-fill buffer, and so on each manual write.
	 */
	static int BUFFER_LENGTH = 30 * 1024;
}
