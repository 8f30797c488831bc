package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

/*
 * Class to track HW resources like Comparitors.
 */

/**
 * The ComparitorOffsets class provides services for allocating and freeing
 * breakpoint/watchpoint comparitors.
 */

public class ComparitorOffsets {
	
	/**
	 * true marks a free comparitor. freeComparitors must always equal the number of true entries.
	 */
	private boolean [] comparitors = null;
	private int freeComparitors;

	/**
	 * Constructor. The number of free comparitors will be set to 8
	 */	
	public ComparitorOffsets() {
		setMaximumComparitors(8);
	}
	
	/**
	 * Changes the number of comparitors being tracked. This CAN be called AFTER
	 * some comparitors have been allocated. If the new maximum number of comparitors
	 * is less than the the number previously set the excess will be ignored.
	 * If the new max is larger then the old then the extra comparitors will be marked
	 * as free.
	 * @param newSize the new maximum number of comparitors
	 */
	public void setMaximumComparitors(int newSize) {
		// An unchanged size returns early, so existing allocations are kept.
		if (comparitors != null) {
			if (newSize == comparitors.length)
				return;
		}
			
		boolean [] oldComparitors = comparitors;
		boolean [] newComparitors = new boolean[newSize];
		int oldSize = 0;
		
		if (oldComparitors != null)
			oldSize = oldComparitors.length;
		
		// The free count is rebuilt from scratch. Shrinking drops the upper entries, allocated or
		// not. Example: 8 entries with 0-2 allocated, resized to 4, leaves 1 free.
		freeComparitors = 0;
		for (int i = 0; i < newSize; i++) {
			if (i < oldSize)
				newComparitors[i] = oldComparitors[i];
			else
				newComparitors[i] = true;
			
			if (newComparitors[i])
				freeComparitors++;
		}
		comparitors = newComparitors;		
	}

	/**
	 * @return Returns the current number of free comparitors
	 */
	public int getFreeComparitors() {
		return freeComparitors;
	}
	
	/**
	 * Find the next free comparitor.
	 * @return The offset of the next free comparitor
	 * @throws DTSLException Thrown if more comparitors are asked for than are available
	 */
	public int getFreeComparitor() throws DTSLException {
		// Hands out the lowest free index.
		if (freeComparitors > 0)
		{
			for (int i = 0; i < comparitors.length; i++) {
				if (comparitors[i]) {
					comparitors[i] = false;
					freeComparitors--;
					return i;
				}
			}			
		}
		throw new DTSLException (Messages.INSUFFICIENT_FREE_COMPARATORS);
	}
	
	/**
	 * Find the next two free comparitors that follow consecutively
	 * @return Returns an array with the offsets of the comparitors
	 * @throws DTSLException Thrown if 2 free comparitors aren't found
	 */
	public int[] getOffsetsForRange() throws DTSLException {
		// Only aligned pairs (0,1), (2,3)... are tried, so two free entries can still fail.
		// Example: only 1 and 2 free throws.
		if (freeComparitors > 1)
		{
			int[] offsets = new int[2];
			for (int i = 0; i < comparitors.length - 1; i+=2) {
				if (comparitors[i] && comparitors[i+1]) {
					comparitors[i] = false;
					comparitors[i+1] = false;
					freeComparitors -= 2;
					offsets[0] = i;
					offsets[1] = i+1;
					return offsets;
				}
			}
		}
		throw new DTSLException (Messages.INSUFFICIENT_FREE_COMPARATORS);
	}
	
	/**
	 * Frees the specified comparitor 
	 * @param offset The offset of the comparitor to be freed.
	 */
	public void free(int offset) {
		// The offset must be one currently allocated; the count is raised without checking.
		freeComparitors++;
		comparitors[offset] = true;
	}
	
	/**
	 * @return Returns the number of comparitors.
	 */
	public int getTotalNumber() {
		return comparitors.length;
	}
}
