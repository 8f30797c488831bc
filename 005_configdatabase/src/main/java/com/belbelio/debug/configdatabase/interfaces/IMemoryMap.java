/*
 * Collection of memory regions, fetched all at once or by id, with TrustZone support and byte
 * order.
 */
package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.util.Collection;

public interface IMemoryMap
{
	Collection<IMemoryRegion> getMemoryRegions();
	IMemoryRegion getMemoryRegion(String id);
	boolean supportsTrustzone();
	ByteOrder getEndianess();
}
