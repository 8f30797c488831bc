package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.util.Collection;
import java.util.HashSet;

/**
 * In-memory model class inheriting from IMemoryMap. A memory map can contain several memory
 * regions.
 *
 */
class MemoryMap implements IMemoryMap
{
	/**
	 * Regions are unordered, and regions that are equal collapse into one entry. getMemoryRegions
	 * returns this set itself, not a copy.
	 */
	private final HashSet<IMemoryRegion> regions;
	private final String id;
	private final String name;
	private final String description;

	private ByteOrder endianess;
	private boolean trustzoneSupported;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            Name of the memory map
	 * @param description
	 *            Description of memory map
	 * @param id
	 *            Unique id within one project
	 * @param endianess 
	 * 			  Endianess for the memory map
	 * @param trustzone 
	 * 			  Boolean flag indication trustzone support	
	 */
	MemoryMap(String name, String description, String id, ByteOrder endianess, boolean trustzone)
	{
		this.name = name;
		this.description = description;
		this.id = id;
		this.endianess = endianess;
		this.trustzoneSupported = trustzone;
		this.regions = new HashSet<IMemoryRegion>();
	}

	/**
	 * Constructor using big-endian byte order and no trustzone support
	 * 
	 * @param name
	 *            Name of the memory map
	 * @param description
	 *            Description of memory map
	 * @param id
	 *            Unique id within one project
	 */
	MemoryMap(String name, String description, String id)
	{
		this.name = name;
		this.description = description;
		this.id = id;
		// Defaults to big-endian with no trustzone support, matching the other constructor with BE
		// and false.
		this.endianess = ByteOrder.BE;
		this.trustzoneSupported = false;
		this.regions = new HashSet<IMemoryRegion>();
	}	
	
	/**
	 * Add a memory region to the memory map
	 */
	void addRegion(IMemoryRegion memoryRegion)
	{
	 	regions.add(memoryRegion);
	}
	
	/**
	 * Return all defined memory regions.
	 */
	@Override
	public Collection<IMemoryRegion> getMemoryRegions()
	{
		return this.regions;
	}
	
	/**
	 * Return the value of the id argument of this memory map as provided through the
	 * constructor.
	 */
	String getId()
	{
		return this.id;
	}

	/**
	 * Return the name of this memory map.
	 */
	String getName() throws ConfigDatabaseException
	{
		return this.name;
	}

	/**
	 * Return the description of this memory map.
	 */
	String getDescription() throws ConfigDatabaseException
	{
		return this.description;
	}

	@Override
	public ByteOrder getEndianess()
	{
		return this.endianess;
	}

	@Override
	public boolean supportsTrustzone()
	{
		return this.trustzoneSupported;
	}

	@Override
	public IMemoryRegion getMemoryRegion(String regionName)
	{
		// This is a linear scan that compares region IDs, not names. If several regions share an
		// ID, which one is returned depends on HashSet order. Returns null when no region matches.
		for(IMemoryRegion region : this.regions)
		{
			if(region.getId().equals(regionName))
			{
				return region;
			}
		}

		return null;
	}	
}
