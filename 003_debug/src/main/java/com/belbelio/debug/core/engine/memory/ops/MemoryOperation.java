package com.belbelio.debug.core.engine.memory.ops;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.Iterator;
import java.util.List;

/**
 * This class defines a target memory operation applied across memory handlers and memory table regions.
 * 
 * Derived classes must provide good definitions of constructRelevantProps, checkRegion and performOp.
 * 
 * The type param specifies a simple (ideally immutable) type containing the properties of a region that are relevant
 * to a given operation.  Two of these beans must be equal iff the corresponding properties of the regions which
 * generated them are equal for the operation; adjacent regions with equal beans are coalesced.
 * These beans must implement equals and hashCode accordingly.
 */
public abstract class MemoryOperation <T>
{
    /**
     * override this method to do whatever precondition checking your operation requires.
     * @param relevantProps the range and relevant props of the current region.
     * @param readStart the address at which the operation is about to start, for use in exceptions.
     * @throws DebugException if the operation cannot proceed.
     */
    protected abstract void checkRegion(Tuple<IAddressRange,T> relevantProps, IAddress readStart) throws DebugException;
    
    /**
     * override this method to do whatever operation you require
     * @param execContext execution context to run the operation in
     * @param handler the memory handler covering the operation
     * @param relevantProps the range and relevant props of the current region.
     * @param opStart the address at which the operation will be carried out.
     * @param length the length of the operation to be carried out.
     * @param offset offset in operation data to advance to before beginning the operation.
     * @param alignment the access width requested by the caller, 0 if unspecified.
     * @return the amount by which the operation has advanced.
     * @throws DebugException
     */
    abstract protected int performOp(IExecutionContext execContext, IMemoryHandler handler, Tuple<IAddressRange,T> relevantProps, IAddress opStart, long length, long offset,
    		long alignment) throws DebugException;
    
    /**
     * override this method to fabricate your relevant props bean.  Consult the doc on type param T for the
     * invariant to observe when doing this.
     * @param region the properties from the current region.
     * @return the relevant properties from this region.
     * @throws DebugException if the expected properties are unavailable from this region.
     */
    abstract protected T constructRelevantProps(MemoryTableProperties region) throws DebugException;

    /**
     * visits a range of memory applying the derived class to each sub-region bounded by the handlers and
     * the coalesced regions.
     * @param execContext current execution context
     * @param searchRange the range to visit
     * @param handlers the memory handlers covering the range
     * @param regions the sub regions through which to step
     * @param alignment the access width requested by the caller
     * @throws DebugException anything your derived class chose to throw
     */
    public void visitRange(IExecutionContext execContext,
    		                       IAddressRange searchRange,
    		                       List<IMemoryHandler> handlers,
    			                   List<MemoryTableProperties> regions, 
    			                   int alignment) throws DebugException
    {
        // amountOperatedOn is both the offset into the operation data and the distance from
        // searchRange's start. The first handler and first coalesced region serve the first chunk,
        // so both lists must be in address order and cover searchRange from its start onward.
        long amountOperatedOn = 0;
        
        IAddress startAddress = searchRange.getStart();
        
        TupleList<IAddressRange, T> coallesced = coalesceRegions(regions);
        
        Iterator<IMemoryHandler> handlerIter = handlers.iterator();
        Iterator<Tuple<IAddressRange, T>> regionIter = coallesced.iterator();
        
        IMemoryHandler currentHandler = handlerIter.next();
        Tuple<IAddressRange, T> currentRegion = regionIter.next();
        
        while (true)
        {    	
            IAddressRange regionRange = currentRegion.ta;
            IAddressRange handlerRange = currentHandler.getRange();
            IAddress currentOffset = startAddress.addOffset(amountOperatedOn);
            // Checked before each chunk, so a denied region throws after earlier chunks are
            // already done.
            checkRegion(currentRegion, currentOffset);
            
            // The chunk ends at the nearest of the three ends, so one performOp never crosses a
            // handler or region boundary.
            IAddress endAddress = least(searchRange.getEnd(), regionRange.getEnd(), handlerRange.getEnd());
            
            // Ends are inclusive: 0x1000 to 0x10FF is 0x100 bytes.
            long sizeOfOp = endAddress.offsetFrom(currentOffset) + 1;
            
            long write = performOp(execContext,
            		               currentHandler,
            			           currentRegion,
            			           currentOffset,
            			           sizeOfOp,
            			           amountOperatedOn,
            			           alignment);
            // Advances by what performOp reports, not by sizeOfOp. A short chunk resumes with the
            // same handler and region; a chunk that makes no progress ends the visit.
            amountOperatedOn += write;
            if (write < sizeOfOp) {
                if (write <= 0) {
                    break;
                }
                continue;
            }
            // Otherwise the visit ends when a chunk ends exactly at the end of searchRange.
            if (searchRange.getEnd().equals(endAddress)) {
                break;
            }
            
            // Handler and region may end at the same address, in which case both advance.
            if (handlerRange.getEnd().equals(endAddress))
            {
            	currentHandler = handlerIter.next();
            }
            if (regionRange.getEnd().equals(endAddress)) {
                currentRegion = regionIter.next();
            }
        }
    }
    
    /**
     * coallesces regions based on properties that we care to know about.
     * @param regions
     * @return
     * @throws DebugException
     */
	protected TupleList<IAddressRange, T> coalesceRegions(
			List<MemoryTableProperties> regions) throws DebugException {
		
		// Merges neighbouring regions whose props are equal, taking the first start and the last
		// end. [0x0,0xFF] and [0x100,0x1FF] with equal props become [0x0,0x1FF]. Regions must be
		// in address order; any gap between merged regions becomes part of the merged range. Props
		// are built for every region, so a failing constructRelevantProps aborts the merge.
		TupleList<IAddressRange, T> result = new TupleList<IAddressRange, T>();
		
		if (regions.isEmpty()) {
			return result;
		}
		
		//working region from last round
		MemoryTableProperties lastRegion = regions.get(0);
		IAddressRange lastRange = lastRegion.getRange();
		T lastProps = constructRelevantProps(lastRegion);
		
		//extract relevant properties
		//compare against those of last round
		//
		//if equivilent, add the current range and carryon
		//
		//else add the last range to the result and roll over.
		
		for (int i = 1; i < regions.size(); i++) {
			
			MemoryTableProperties currentRegion = regions.get(i);
			T currentProps = constructRelevantProps(currentRegion);
			IAddressRange currentRange = currentRegion.getRange();
			
			if (currentProps.equals(lastProps)) {
				
				lastRange = AddressRangeFactory.getAddressRange(lastRange.getStart(), currentRange.getEnd());
				
			} else {
				
				result.add(lastRange, lastProps);
				lastRange = currentRange;
				lastProps = currentProps;
			}
		}
		result.add(lastRange, lastProps);
		
		return result;
	}
	
	/**
	 * Returns the lowest address by compareTo; on a tie the earlier argument is kept.
	 */
	private IAddress least(IAddress head, IAddress... tail)
	{
		IAddress least = head;
		
		for (IAddress next: tail)
		{
			if (next.compareTo(least) < 0)
			{
				least = next;
			}
		}
		
		return least;
	}
	
	/**
	 * Inclusive length, end minus start plus one; a range without an end counts as 0.
	 */
	protected long getRangeLength(IAddressRange range) throws AddressFormatException {
		long length = 0;
		
        IAddress endAddress = range.getEnd();
        
        if (endAddress != null) {
        	
        	length = endAddress.offsetFrom(range.getStart()) + 1;
        }
        
    	return length;
	}
}
