package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;

import java.util.List;

/**
 * Immutable pairing of an address range with the accessors that can read it; the accessor list is
 * kept by reference, not copied.
 */
public class MemoryHandler implements IMemoryHandler
{
	private final IAddressRange range;
	private final List<ITargetMemoryAccess> accessors;
	private final boolean isCache;

	/**
	 * Constructor.
	 *
	 * @param range the region of this instance.
	 * @param accessors the list of accessors, each one capable of reading some of the region.
	 * @param isCache true indicates that this handler only gives access to cached data 
	 * 	and that writes do not need to be flushed back.
	 */
	public MemoryHandler(IAddressRange range, List<ITargetMemoryAccess> accessors, boolean isCache)
	{
		this.range = range;
		this.accessors = accessors;
		this.isCache = isCache;
	}

	public IAddressRange getRange()
	{
		return range;
	}

	public List<ITargetMemoryAccess> getMemoryAccessors() throws DebugException
	{
		return accessors;
	}

	public boolean isCache()
	{
		return isCache;
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(range);
		b.append(" : ");
		// Prints the range followed by the accessor count, not the accessors themselves.
		b.append(accessors.size());
		return b.toString();
	}
}
