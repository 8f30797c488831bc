/*
 * Maps each address range to a pair of comparator slots. add takes a pair of offsets from the
 * allocator and stores the start and end addresses in a TraceAddressStore built on that same
 * allocator. It then returns a new range ID. The getters and clear look a range ID up in m_idMap
 * to reach the two stored entries. Unknown IDs throw RANGE_INDEX_FAILED.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.util.HashMap;
import java.util.Set;

/**
 * Store the addresses for address range comparators, and manage their state.
 * 
 * This uses a TraceAddressStore to make best use of the underlying comparator
 * registers, and provides range comparator management
 */
public class RangeAddressesStore 
{	
	public long getAddressStart(int id) throws DTSLException
	{
		RangeIds subId = m_idMap.get(id);
		if (subId == null)
			throw new DTSLException(Messages.RANGE_INDEX_FAILED.format(id));
		return m_addresses.getAddress(subId.getFrom());
	}

	public long getAddressEnd(int id) throws DTSLException
	{
		RangeIds subId = m_idMap.get(id);
		if (subId == null)
			throw new DTSLException(Messages.RANGE_INDEX_FAILED.format(id));
		return m_addresses.getAddress(subId.getTo());
	}
	
	public int getOffsetStart(int id) throws DTSLException
	{
		RangeIds subId = m_idMap.get(id);
		if (subId == null)
			throw new DTSLException(Messages.RANGE_INDEX_FAILED.format(id));
	    return m_addresses.getOffset(subId.getFrom());
	}
	
	public int getOffsetEnd(int id) throws DTSLException
	{
		RangeIds subId = m_idMap.get(id);
		if (subId == null)
			throw new DTSLException(Messages.RANGE_INDEX_FAILED.format(id));
	    return m_addresses.getOffset(subId.getTo());
	}

	/**
	 * This method adds the range into various internal structures, but does not
	 * modify the hardware state.
	 */
	public int add(long from, long to) throws DTSLException
	{
		int [] offsets = m_offsets.getPair();
		// Any result other than exactly two offsets means no free pair, and nothing has been
		// stored yet.
		if (offsets.length != 2)
			throw new DTSLException(Messages.INSUFFICIENT_FREE_COMPARATORS);
		int idFrom = m_addresses.addAt(offsets[0], from);
		int idTo = m_addresses.addAt(offsets[1], to);
		// IDs start at 100 and only increase, so a cleared range's ID is never handed out again.
		int rangeId = m_nextId++;
		m_idMap.put(rangeId,new RangeIds(idFrom, idTo));
		return rangeId;
	}
	
	
	public void clear(int id) throws DTSLException
	{
	    RangeIds subId = m_idMap.get(id);
		if (subId == null)
			throw new DTSLException(Messages.RANGE_INDEX_FAILED.format(id));
		// The end entry is released before the start entry, the reverse of the order add stored
		// them.
		m_addresses.clear(subId.getTo());
		m_addresses.clear(subId.getFrom());		
		
		m_idMap.remove(id);
	}
	
	public void clearAll() throws DTSLException
	{
		// Keys are copied first because clear removes from m_idMap, and iterating the live keySet
		// while removing would throw ConcurrentModificationException.
		for (Integer id : m_idMap.keySet().toArray(new Integer[m_idMap.size()]))
		{
			clear(id);
		}
	}

	private TraceAddressStore m_addresses;
	private ETMComparatorAllocator m_offsets;
	private HashMap<Integer, RangeIds> m_idMap;
	private static class RangeIds
	{
		RangeIds(int from, int to)
		{
			fromId = from;
			toId = to;
		}
		int getTo() { return toId; }
		int getFrom() { return fromId; }
		int toId;
		int fromId;
	}
	
	RangeAddressesStore(ETMComparatorAllocator offsets)
	{
		m_offsets = offsets;
		m_addresses = new TraceAddressStore(offsets);
		m_idMap = new HashMap<Integer, RangeIds>();
	}
	
	public int comparitorsUsed()
	{
		// Counts stored ranges, one per map entry, not the two offsets each range holds.
		return m_idMap.size();
	}
	
	public Set<Integer> getIdsToSet()
	{
		// Returns the map's live key view, so it changes as ranges are added or cleared.
		return m_idMap.keySet();
	}

	int m_nextId = 100;
}
