/*
 * Shared base for address ranges that hold a fixed start and leave the end to subclasses through
 * getEnd, where a null end marks an empty range. Membership, overlap, enclosure, ordering,
 * equality and hashing are all derived from that start and end pair, so a subclass only has to
 * supply getEnd. Ordering and equality agree: two ranges are equal exactly when compareTo returns
 * 0.
 */
package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.util.tree.IInterval;

import javax.annotation.Nonnull;

/**
 * Abstract implementation for address ranges.
  */
public abstract class AbstractAddressRange implements IAddressRange {
    /** the start address for this range */
    protected final IAddress startAddress;

    /**
     * Create a range with the given start address.
     */
    protected AbstractAddressRange(@Nonnull IAddress startAddress) {
        // Rejected up front because the other methods dereference the start without checking it.
        if (startAddress == null) {
            throw new NullPointerException("startAddress can't be null"); //$NON-NLS-1$
        }
        this.startAddress = startAddress;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddressRange#getStart()
     */
    @Override
    public IAddress getStart() {
        return startAddress;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddressRange#contains(IAddress)
     */
    @Override
    public boolean contains(IAddress address) {
        // The start counts as inside even for an empty range, so an empty range contains exactly
        // its own start address.
        if (startAddress.equals(address)) {
            return true;
        }
        IAddress endAddress = getEnd();
        if (endAddress != null) {
            // The lower bound is strict because the start was handled above, and the end is
            // inclusive: for 0x10..0x1F both 0x10 and 0x1F are inside but 0x20 is not.
            if (address.compareTo(startAddress) > 0 && address.compareTo(endAddress) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether this range and the given interval share any address.
     */
    public boolean overlaps(IInterval<IAddress> interval) {
        // Two ranges share an address when one of them contains the other's start; for 0x10..0x1F
        // and 0x18..0x30 this range contains 0x18, so the result is true.
        if (!contains(interval.getStart()) && !interval.contains(this.getStart())) {
            return false;
        }
        return true;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddressRange#isWithinRange(com.belbelio.debug.core.interfaces.addresses.IAddressRange)
     */
    @Override
    public boolean isWithinRange(IAddressRange range) {
        IAddress rangeStart = range.getStart();
        IAddress rangeEnd = range.getEnd();
        // An empty argument is treated as the single address at its start.
        if (rangeEnd == null) {
            rangeEnd = rangeStart;
        }
        IAddress endAddress = getEnd();
        if (endAddress != null) {
            // True when the argument lies inside this range; when this range is empty (null end)
            // the result is false.
            if (startAddress.compareTo(rangeStart) <= 0 && endAddress.compareTo(rangeEnd) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return startAddress + ".." + getEnd(); //$NON-NLS-1$
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (this == obj) {
            equals = true;
        } else {
            if (obj instanceof IAddressRange) {
                IAddressRange range = (IAddressRange)obj;
                // Any IAddressRange with the same start and end is equal, whatever its concrete
                // class.
                equals = compareTo(range) == 0;
            } else {
                equals = false;
            }
        }
        return equals;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + startAddress.hashCode();
        IAddress endAddress = getEnd();
        if (endAddress != null) {
            result = 37 * result + endAddress.hashCode();
        }
        return result;
    }

    @Override
    public int compareTo(IInterval<IAddress> range) {
        int startCompare = getStart().compareTo(range.getStart());
        if (startCompare != 0) {
            return startCompare;
        }
        IAddress end = getEnd();
        // A null end sorts before any non-null end, so when the starts are equal an empty range
        // orders first.
        if (end == null) {
            return range.getEnd() == null ? 0 : -1;
        } else {
            IAddress otherEnd = range.getEnd();
            return otherEnd == null ? 1 : end.compareTo(otherEnd);
        }
    }
}
