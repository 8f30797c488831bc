/*
 * Holds the memory regions parsed from a board description in insertion order and looks them up by
 * id. After parsing, it resolves regions whose base address is given as the name of another
 * region. TrustZone support is always reported as false and the byte order as little-endian.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IMutableMemoryMap;
import com.belbelio.debug.configdatabase.internal.parser.Messages;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class MemoryMap implements IMutableMemoryMap
{
	private List<IMemoryRegion> regions = new ArrayList<IMemoryRegion>();
	private static Log m_log = LogFactory.getLog(MemoryMap.class);

	@Override
	public boolean supportsTrustzone()
	{
		// Never support Trustzone currently from board.xml files
		return false;
	}

	@Override
	public ByteOrder getEndianess()
	{
		return ByteOrder.LE;
	}

	@Override
	public void addMemoryRegion(IMemoryRegion region)
	{
		regions.add(region);
	}

	/**
	 * Return the named memory region.
	 *
	 * @param regionName the name of the region of interest.
	 * @return The region if available, or null if not.
	 */
	@Override
	public IMemoryRegion getMemoryRegion(String regionName)
	{
		// Linear search by id; when ids repeat, the first region added wins.
		for (IMemoryRegion region : regions)
		{
			if (region.getId().equals(regionName))
			{
				return region;
			}
		}
		return null;
	}

	@Override
	public Collection<IMemoryRegion> getMemoryRegions()
	{
		// Returns the live list, so callers see regions added later.
		return regions;
	}
	
	@Override
	public void reconcileMemoryRegions()
	{
		for (IMemoryRegion region : getMemoryRegions())
		{
			// The cast requires every added region to be a MemoryRegion from this package.
			MemoryRegion tmp = ( (MemoryRegion) region);
			if (tmp != null)
			{
				if (tmp.getBaseAddressName() != null)
				{
					// A base name with no matching region is logged and left unresolved, so that
					// region's start stays its bare offset.
					if (getMemoryRegion(tmp.getBaseAddressName()) == null)
					{
						m_log.warn(Messages.BASE_ADDRESS_MISSING.format(tmp.getBaseAddressName(), region.getId()));
						continue;
					}
					tmp.setBaseAddress(getMemoryRegion(tmp.getBaseAddressName()).getStartAddress());
				}
			}
		}

	}
}
