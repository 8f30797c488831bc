/*
 * A memory manager whose region lookup is a linear scan over the inherited memoryRegions list. It
 * can also empty that list and return region properties for a range.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.memory.MemoryManager;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.util.tree.IInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DummyMemoryManager extends MemoryManager {

    public DummyMemoryManager(IConnectionPrivateImplementation connection) throws PropertyException, DebugException {
        super(connection);
    }

    public void cleanAutoRegion() throws DebugException {

        memoryRegions.clear();
    }

    @Override
    protected List<Region> findMemoryRegions(IAddressRange range) throws AddressFormatException {

        // Collects every region that overlaps the range, then reverses them so later entries in
        // memoryRegions come first: with regions [R1, R2, R3], where R1 and R3 overlap, the result
        // is [R3, R1].
        List<Region> regions = new ArrayList<>();

        for (Region region : memoryRegions) {

            // The cast requires the range object to also implement IInterval; otherwise a
            // ClassCastException is thrown.
            if (region.getRange().overlaps((IInterval) range)) {

                regions.add(region);
            }
        }

        Collections.reverse(regions);

        return regions;
    }

    public List<MemoryTableProperties> findRegions(IAddressRange range) throws DebugException {

        // Keeps the order from findMemoryRegions and maps each region to its properties.
        List<Region> ranges = findMemoryRegions(range);

        List<MemoryTableProperties> regions = new ArrayList<>();

        for(Region region : ranges) {

            regions.add(region.getProperties());
        }

        return regions;
    }

}
