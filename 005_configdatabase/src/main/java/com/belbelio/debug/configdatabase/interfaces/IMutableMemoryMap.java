/*
 * Memory map that also accepts new regions and a reconcile step.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IMutableMemoryMap extends IMemoryMap
{
	void addMemoryRegion(IMemoryRegion region);
	void reconcileMemoryRegions();
}
