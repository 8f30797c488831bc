package com.belbelio.debug.dtsl.components;

/**
 * Used to allocate Address Comparators to different clients (i.e.
 * trace processors).
 * <p>
 * Address Comparators are effectively allocated in pairs when a pair of
 * addresses are specified for a triggering event, otherwise they count as a
 * single resource.
 * </p>
 */
public class ETMComparatorAllocator extends ETMResourceAllocator {
	/**
	 * Starts with 8 comparators. getPair() hands them out as aligned pairs (0,1), (2,3) and so on.
	 */
	public ETMComparatorAllocator() {
		// The initial allocator size is 8 comparators.
		// setMaximumResources() can be used to change the actual allocator
		// size on an allocator instance.
		super(8, "COMPARATORS");
	}
}
