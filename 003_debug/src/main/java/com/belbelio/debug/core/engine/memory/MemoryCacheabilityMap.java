package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.util.tree.IInterval;
import com.belbelio.util.tree.NonOverlappingIntervalTree;
import com.belbelio.util.tree.OverlappingIntervalException;

import java.util.Collections;
import java.util.List;

/**
 * This class maintains a map of which regions of a memory are cacheable and which are not.
 *
 */
public class MemoryCacheabilityMap
{
	/**
	 * Entries never overlap; TRUE marks a cacheable interval and FALSE a non-cacheable one. Once
	 * initEntry has seeded an address space, every address in it is covered by exactly one entry.
	 */
	private NonOverlappingIntervalTree<IAddress, Boolean> cacheMap = new NonOverlappingIntervalTree<>();

	/**
	 * Add a range of addresses to the map which should be cached or re-marks a region are cacheable.
	 *
	 * @param range The range to be mapped.
	 * @throws DebugException Thrown if an error occurs.
	 */
	public void cacheRange(IAddressRange range) throws DebugException
	{
		markRangeCacheable(range, Boolean.TRUE);
	}

	/**
	 * Add a range of addresses to the map which should not be cached or re-marks a region as non-cacheable.
	 *
	 * @param range The range to be mapped.
	 * @throws DebugException Thrown if an error occurs.
	 */
	public void dontCacheRange(IAddressRange range) throws DebugException
	{
		markRangeCacheable(range, Boolean.FALSE);
	}

	/**
	 * Gets a regions that overlap with the query region from the cache, each with its cacheibility state.
	 * If no data can be retrieved from the cache then a single entry containing all of the address range for
	 * the parent address space is returned, with its cacheibility set to {@link Boolean#FALSE}. The user can use the
	 * interval of an entry to know, for any part of the query region, whether it is cacheable or not.
	 *
	 * @param range The region to query.
	 * @return List of cacheability entries which represent part of the region. Never <code>null</code>.
	 * @throws DebugException Thrown if the query region is not in a valid address space.
	 */
	public List<NonOverlappingIntervalTree.Entry<IAddress, Boolean>> getOverlappingCacheableRegions(IAddressRange range) throws DebugException
	{
		List<NonOverlappingIntervalTree.Entry<IAddress, Boolean>> overlapping = cacheMap.find(range);

		// An empty result seeds the map with the whole address space as non-cacheable, so this
		// query also changes the map. The returned entry spans the whole space, not just the query
		// range.
		if (overlapping.isEmpty())
		{
			try
			{
				overlapping = initEntry(range.getStart().getAddressSpace());
			}
			catch (OverlappingIntervalException e)
			{
				throw new DebugException(Messages.UNEXPECTED_ERROR, e);
			}
		}

		return overlapping;
	}

	/**
	 * Clear the cacheability map.
	 */
	public void clearState()
	{
		// A fresh tree drops every mark, and the next query or mark re-seeds the space as
		// non-cacheable.
		cacheMap = new NonOverlappingIntervalTree<>();
	}

	/**
	 * Add or re-mark a region as cacheable or non-cacheable depending on the value parameter.
	 *
	 * @param range The range to be marked as cacheable or non-cacheable.
	 * @param value {@link Boolean#TRUE} to mark the region as cacheable, {@link Boolean#FALSE} to mark the region as non-cacheable.
	 * @throws DebugException Thrown if an error occurs.
	 */
	private void markRangeCacheable(IAddressRange range, Boolean value) throws DebugException
	{
		try
		{
			// If there is no end to the range then there is un-allocated memory, which we always treat as non-cacheable.
			if (range.getEnd() == null)
			{
				// Open-ended ranges leave the map unchanged, so their addresses stay
				// non-cacheable.
				return;
			}

			List<NonOverlappingIntervalTree.Entry<IAddress, Boolean>> existing = cacheMap.find(range);

			if (existing.isEmpty())
			{
				// Seeding guarantees the loop below sees at least one entry covering the range.
				existing = initEntry(range.getStart().getAddressSpace());
			}

			// These are the start and end of the range we will actually use for the new entry. They may be
			// expanded below to join existing ranges.
			IAddress rangeStart = range.getStart();
			IAddress rangeEnd = range.getEnd();

			for (int i = 0; i < existing.size(); ++i)
			{
				NonOverlappingIntervalTree.Entry<IAddress, Boolean> entry = existing.get(i);

				// We will replace each overlapping entry with a new entry.
				IInterval<IAddress> entryRange = entry.getInterval();
				// The old interval must leave the tree before any fragment or the new range is
				// added, otherwise add throws OverlappingIntervalException.
				cacheMap.remove(entryRange);

				// If the range we are marking cacheable does not start at the start of an existing entry then
				// re-add that portion of that range with its original value. By doing this on the first
				// existing matched range we will account for the beginning of the query range having no overlapping
				// entry at all.
				if ((i == 0) && ((!entryRange.getStart().equals(range.getStart()))))
				{
					// Optimization. If we are adding only one value, and this fragment is the same value as the one we
					// are adding then we can simply expand the size of the added range to include it.
					if (entry.getValue().equals(value))
					{
						// Example: with an entry 0x0-0xFFFF FALSE, marking 0x1000-0x1FFF FALSE
						// ends as a single entry starting at 0x0.
						rangeStart = entryRange.getStart();
					}
					else
					{
						// Example: with an entry 0x0-0xFFFF FALSE, marking 0x1000-0x1FFF TRUE
						// keeps 0x0-0xFFF FALSE here and 0x2000-0xFFFF FALSE below.
						IAddressRange previousOverlap = AddressRangeFactory.getAddressRange(entryRange.getStart(), range.getStart().addOffset(-1));
						cacheMap.add(previousOverlap, entry.getValue());
					}
				}

				// Similarly if the range we are marking cacheable does not finish at the end of an existing entry
				// then re-add that portion of that range with its original value. By doing this on the last
				// existing matched range we will account for the end of the query range having no overlapping
				// entry at all.
				if ((i == (existing.size() - 1)) && ((!entryRange.getEnd().equals(range.getEnd()))))
				{
					// Optimization. If we are adding only one value, and this fragment is the same value as the one we
					// are adding then we can simply expand the size of the added range to include it.
					if (entry.getValue().equals(value))
					{
						rangeEnd = entryRange.getEnd();
					}
					else
					{
						IAddressRange previousOverlap = AddressRangeFactory.getAddressRange(range.getEnd().addOffset(1), entryRange.getEnd());
						cacheMap.add(previousOverlap, entry.getValue());
					}
				}
			}

			// Now add the one entry for our query range, which may have been expanded above if to join
			// with an existing fragment of the map with the same value.
			cacheMap.add(AddressRangeFactory.getAddressRange(rangeStart, rangeEnd), value);
		}
		catch (OverlappingIntervalException e)
		{
			throw new DebugException(Messages.UNEXPECTED_ERROR, e);
		}
	}
	/**
	 * Add an entry to represent that an entire address space is non-cacheable.
	 *
	 * @param space Address space.
	 * @return List containing an entry to represent that an entire address space is non-cacheable.
	 * @throws AddressFormatException Thrown if the address space is not valid.
	 * @throws OverlappingIntervalException You should never get this.
	 */
	private List<NonOverlappingIntervalTree.Entry<IAddress, Boolean>> initEntry(IAddressSpace space)
			throws AddressFormatException, OverlappingIntervalException
	{
		// Covers the zero address through the maximum address inclusive, which is the default for
		// every address not marked.
		IAddressRange spaceRange = AddressRangeFactory.getAddressRange(space.getZeroAddress(), space.getMaxAddress());
		cacheMap.add(spaceRange, Boolean.FALSE);
		NonOverlappingIntervalTree.Entry<IAddress, Boolean> asEntry = new NonOverlappingIntervalTree.Entry<>(spaceRange, Boolean.FALSE);
		return Collections.singletonList(asEntry);
	}
}
