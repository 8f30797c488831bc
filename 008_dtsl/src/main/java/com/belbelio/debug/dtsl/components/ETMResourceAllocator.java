package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

/**
 * Used to allocate elements such as FIFOs to different clients (such as trace
 * processors).
 * <p>
 * This allocator merely allocates integers from a given range, it doesn't care
 * what those indexes represent. Therefore the underlying meaning is left to
 * the features consuming the resources. A specialized subclass can give the
 * resource index its actual meaning.
 * </p>
 */
public class ETMResourceAllocator {
	/**
	 * RESERVED indices are never returned by get() or getPair() and are not released by free().
	 * Only unreserve() makes them UNUSED again.
	 */
	private enum Availability {
		UNUSED,
		USED,
		RESERVED
	}
	private Availability[] resources = null;
	private String resourceTypeName;

	/**
	 * Create an allocator for a finite number of pooled resources.
	 *
	 * @param numberOfResources Number of resources to manage.
	 * @param resourceTypeName Name for the type of resource being managed, to be used in error messages.
	 */
	public ETMResourceAllocator(int numberOfResources, String resourceTypeName) {
		setMaximumResources(numberOfResources);
		this.resourceTypeName = resourceTypeName;
	}

	/**
	 * @return the name for the type of resource being managed
	 */
	final public String getResourceTypeName() {
		return resourceTypeName;
	}

	/**
	 * Set the number of resources that the allocator should manage. When
	 * increasing this number the additional resources will be marked as
	 * unused. When decreasing this number the resources beyond the new size
	 * are dropped. This method only mutates the allocator if the
	 * requested size is different to the current size.
	 *
	 * @param newSize The requested number of resources that will be managed.
	 */
	public void setMaximumResources(int newSize){
		// Existing states are kept by index. Growing appends UNUSED entries. Shrinking drops
		// entries beyond the new size, including USED or RESERVED ones. A size of 0 leaves nothing
		// to allocate, so get() always throws.
		if (resources != null && newSize == resources.length) {
			// This is a NOP since we have resources and the current size is
			// equal to the desired size
			return;
		}
		// Copy the existing resources modulo allocated resources
		Availability[] oldResources = resources;
		Availability[] newResources = new Availability[newSize];
		int oldSize = 0;
		if (oldResources!=null) {
			oldSize=oldResources.length;
		}
		for (int i=0; i< newSize; i++) {
			if (i<oldSize) {
				newResources[i] = oldResources[i];
			} else {
				newResources[i] = Availability.UNUSED;
			}
		}
		resources = newResources;
	}

	/**
	 * Allocate one of the unallocated resources.
	 *
	 * @return The index of the allocated resource.
	 * @throws DTSLException If there are no unallocated resources left.
	 */
	public int get() throws DTSLException {
		// Always returns the lowest UNUSED index.
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] == Availability.UNUSED) {
				resources[i] = Availability.USED;
				return i;
			}
		}
		throw new DTSLException(Messages
				.OUT_OF_ETMRESOURCE.format(getResourceTypeName()));
	}

	/**
	 * Free resource only if within the allocator range and currently in use.
	 * Any index that is out of bounds or is not in use is ignored.
	 *
	 * @param idx index of the resource to free
	 */
	public void free(int idx) {
		if (idx >= 0 && idx < resources.length) {
			// A RESERVED index is left untouched here.
			if (resources[idx] == Availability.USED) {
				resources[idx] = Availability.UNUSED;
			}
		}
	}
	
	/**
	 * Used by external agents to allocate a contiguous range.
	 * 
	 * @return the number of contiguous pairs available.
	 */
	public int getNumberOfPairsAvailable() {
		int rangeCount = 0;
		// Only even-aligned pairs count, so (1,2) never does, and with an odd size the last index
		// never belongs to a pair. Example: 8 resources with index 1 used leave 3 pairs.
		for (int i = 0; i < (resources.length - 1); i = i + 2) {
			if ((resources[i] == Availability.UNUSED)
					&& (resources[i + 1] == Availability.UNUSED)) {
				rangeCount++;
			}
		}
		return rangeCount;
	}

	/**
	 * Used by external agents to allocate a contiguous range, for instance a
	 * pair of comparators.
	 * 
	 * @return integer array describing start and end of resources.
	 * @throws DTSLException If no unused pair is left.
	 */
	public int[] getPair() throws DTSLException {
		final int[] offsets = new int[2];

		// Picks the lowest free even-aligned pair. offsets[1] is always offsets[0] + 1.
		for (int i = 0; i < (resources.length - 1); i = i + 2) {
			if ((resources[i] == Availability.UNUSED)
					&& (resources[i + 1] == Availability.UNUSED)) {
				resources[i] = Availability.USED;
				resources[i + 1] = Availability.USED;
				offsets[0] = i;
				offsets[1] = i + 1;
				return offsets;
			}
		}
		throw new DTSLException(Messages.OUT_OF_ETMRESOURCE.format(getResourceTypeName()));
	}

	/**
	 * @return the number of unallocated resources remaining
	 */
	public int getTotalNumberUnused() {
		int availableCount = 0;
		for (Availability a : resources) {
			if (a == Availability.UNUSED) {
				availableCount++;
			}
		}
		return availableCount;
	}
	
	/**
	 * @return the number of allocated resources in use
	 */
	public int getTotalNumberUsed() {
		int usedCount = 0;
		for (Availability a : resources) {
			if (a == Availability.USED) {
				usedCount++;
			}
		}
		return usedCount;
	}
	
	/**
	 * @return the number of reserved resources
	 */
	public int getTotalNumberReserved() {
		int reservedCount = 0;
		for (Availability a : resources) {
			if (a == Availability.RESERVED) {
				reservedCount++;
			}
		}
		return reservedCount;
	}
	
	/**
	 * @return array of unused resources indexes available for attribution.
	 *         Guaranteed to be in increasing order.
	 */
	public int[] getUnusedSet() {
		// The count is taken first to size the array, then filled in ascending index order.
		int[] unused = new int[getTotalNumberUnused()];
		int oidx = 0;
		for (int idx = 0; idx < resources.length; idx++) {
			if (resources[idx] == Availability.UNUSED) {
				unused[oidx++] = idx;
			}
		}
		return unused;
	}

	/**
	 * @return array of used resources indexes. Guaranteed to be in increasing order.
	 */
	public int[] getUsedSet() {
		int[] used = new int[getTotalNumberUsed()];
		int oidx = 0;
		for (int idx = 0; idx < resources.length; idx++) {
			if (resources[idx] == Availability.USED) {
				used[oidx++] = idx;
			}
		}
		return used;
	}

	/**
	 * @return array of reserved resources indexes. Guaranteed to be in increasing order.
	 */
	public int[] getReservedSet() {
		int[] reserved = new int[getTotalNumberReserved()];
		int oidx = 0;
		for (int idx = 0; idx < resources.length; idx++) {
			if (resources[idx] == Availability.RESERVED) {
				reserved[oidx++] = idx;
			}
		}
		return reserved;
	}
	
	/**
	 * Reserve an unused resource within the allocator range (out of bounds is ignored).
	 * 
	 * @param idx Index of the resource to reserve
	 * @return true if reserved sucessfully. False if not unused or out of bounds.
	 */
	public boolean reserve(int idx) {
		boolean wasReservedOK = false;
		if (idx >= 0 && idx < resources.length) {
			// Only an UNUSED index can be reserved; USED or RESERVED indices return false.
			if (resources[idx] == Availability.UNUSED) {
				resources[idx] = Availability.RESERVED;
				wasReservedOK = true;
			}
		}
		return wasReservedOK;
	}

	/**
	 * Unreserve resource only if within the allocator range and currently reserved.
	 * 
	 * @param idx Index of the resource to unreserve
	 * @return true if unreserved (freed) successfully. False if not reserved or out of bounds.
	 */
	public boolean unreserve(int idx) {
		boolean wasUnreservedOK = false;
		if (idx >= 0 && idx < resources.length) {
			if (resources[idx] == Availability.RESERVED) {
				resources[idx] = Availability.UNUSED;
				wasUnreservedOK = true;
			}
		}
		return wasUnreservedOK;
	}
}
