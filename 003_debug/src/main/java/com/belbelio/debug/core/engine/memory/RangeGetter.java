/*
 * Cuts a list of regions, which may overlap, into ranges that don't overlap, grouped by address
 * space. For each space, every region start and every address one past a region end go into a
 * sorted set of boundaries. Each pair of neighbouring boundaries marks a piece, and the piece is
 * kept when its first address lies in some region. A region ending at the very last address of its
 * space has no one-past-end address, so that end is held back and closes one final piece. Spaces
 * come from a HashSet, so their order in the result is not fixed.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Splits a list of possibly overlapping regions into non-overlapping address ranges,
 * per address space.
 */
public class RangeGetter {
    
    /**
     * Anything that covers an address range.
     */
    public interface RangeProvider {
        IAddressRange getRange();
    }
    
    public static List<IAddressRange> getAllRanges(List<? extends RangeProvider> regions) throws AddressFormatException
    {
        Set<IAddressSpace> addressSpaces = new HashSet<IAddressSpace>();
        for (RangeProvider region : regions) {
            addressSpaces.add(region.getRange().getStart().getAddressSpace());
        }
        // Example: regions 0x10-0x1F and 0x18-0x27 give boundaries 0x10, 0x18, 0x20 and 0x28, and
        // so the ranges 0x10-0x17, 0x18-0x1F and 0x20-0x27; an empty region list returns an empty
        // list.
        List<IAddressRange> ranges = new ArrayList<IAddressRange>();
        for (IAddressSpace addressSpace : addressSpaces) {
            SortedSet<IAddress> addresses = new TreeSet<IAddress>();
            IAddress maxAddress = null;
            for (RangeProvider region : regions) {
                if (region.getRange().getStart().getAddressSpace().equals(addressSpace)) {
                    addresses.add(region.getRange().getStart());
                    IAddress end = region.getRange().getEnd();
                    // the end is the last address of the space when adding one wraps around
                    if (end.compareTo(end.addOffset(1)) > 0) {
                        maxAddress = end;
                    } else {
                        addresses.add(end.addOffset(1));
                    }
                }
            }
            IAddress previousAddress = null;
            for (IAddress address : addresses) {
                // Testing only the piece's first address is enough, since no boundary of this
                // space lies inside a piece; a gap such as 0x10-0x1F between regions 0x00-0x0F and
                // 0x20-0x2F fails the test and is left out.
                if ((null != previousAddress) && isInRegion(previousAddress, regions)) {
                    IAddressRange newRange = AddressRangeFactory.getAddressRange(previousAddress, address.addOffset(-1));
                    ranges.add(newRange);
                }
                previousAddress = address;
            }
            if ((null != previousAddress) && (null != maxAddress)) {
                IAddressRange newRange = AddressRangeFactory.getAddressRange(previousAddress, maxAddress);
                ranges.add(newRange);
            }
        }
        return ranges;
    }
    
    private static boolean isInRegion(IAddress address, List<? extends RangeProvider> regions) throws AddressFormatException {
        for (RangeProvider region : regions) {
            if (region.getRange().contains(address)) {
                return true;
            }
        }
        return false;
    }

}
