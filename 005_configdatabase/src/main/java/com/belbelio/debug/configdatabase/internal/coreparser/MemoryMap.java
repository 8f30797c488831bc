package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class to store memory map of a core. Provides an internal representation of data 
 * held in core definition files (e.g. ROM and RAM regions).
 * @see IMemoryMap
 */
class MemoryMap implements IMemoryMap
{
	private List<IMemoryRegion> regions = new ArrayList<IMemoryRegion>();
	
	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.IMemoryMap#supportsTrustzone()
	 */
	@Override
	public boolean supportsTrustzone()
	{
		return false;
	}

	/*
     * @see com.belbelio.debug.configdatabase.interfaces.IMemoryMap#getMemoryRegions()
     */
	@Override
	public Collection<IMemoryRegion> getMemoryRegions()
	{
		// This returns the live list, not a copy, so callers see later addRegion calls.
		return regions;
	}

	/*
     * @see com.belbelio.debug.configdatabase.interfaces.IMemoryMap#getEndianess()
     */
	@Override
	public ByteOrder getEndianess()
	{
		// Byte order is not known at this level.
		return null;
	}

	/**
	 * Method to add a memory region. Typically called by the parser when building the memory map.
	 * @param region - an IMemoryRegion object containing the information to add.
	 */
	void addRegion(IMemoryRegion region)
	{
		// Duplicates are allowed, and insertion order is preserved.
		regions.add(region);
	}
	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.IMemoryMap#getMemoryRegion(java.lang.String)
	 */
	@Override
	public IMemoryRegion getMemoryRegion(String regionName)
	{
		for (IMemoryRegion region : regions)
		{
			// The first region with a matching id wins. Every stored region must have a non-null
			// id, and a null regionName returns null.
			if (region.getId().equals(regionName))
			{
				return region;
			}
		}
		return null;
	}
}
