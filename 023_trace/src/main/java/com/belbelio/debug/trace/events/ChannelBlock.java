/*
 * Represents channels of one encoding type, either a single channel or an inclusive first-to-last
 * range, and answers the ordering, overlap, adjacency and containment questions that ChannelSet
 * needs to keep its sorted blocks merged. A single channel is marked by mLast staying -1, and
 * getLast hides that by returning mFirst, so code outside the class should read ends through the
 * getters.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.interfaces.ITraceSource.TraceSourceEncodingType;

public class ChannelBlock implements Comparable<ChannelBlock> {

    /**
     * Stays -1 until a constructor sets it; a negative first channel makes isValid fail.
     */
    private int mFirst = -1;
    /**
     * -1 is the single-channel marker tested by isSingleChannel; it is never a real channel.
     */
    private int mLast = -1;
    private TraceSourceEncodingType mTraceSourceEncodingType;

    public ChannelBlock(TraceSourceEncodingType penc, int single) {
        mTraceSourceEncodingType = penc;
        mFirst = single;
    }

    /**
     * For a range this counts both ends, e.g. 4-7 gives 7 - 4 + 1 = 4.
     */
    public int getSize() {
        if (isSingleChannel())
            return 1;
        return mLast - mFirst + 1;
    }
    /**
     * Accepts the ends in either order, e.g. (5, 2) becomes 2-5; equal ends leave mLast at -1, so
     * (3, 3) is a single channel and equals new ChannelBlock(penc, 3).
     */
    public ChannelBlock(TraceSourceEncodingType penc, int first, int last) {
        mTraceSourceEncodingType = penc;
        mFirst = Math.min(first, last);
        if (first != last)
            mLast = Math.max(first, last);
    }

    @Override
    public String toString() {
        if (isSingleChannel())
            return Integer.toString(mFirst);
        return Integer.toString(mFirst) + "-" + Integer.toString(mLast);
    }

    public int getFirst() {
        return mFirst;
    }

    public int getLast() {
        if (isSingleChannel())
            return mFirst;
        return mLast;
    }

    public boolean isSingleChannel() {
        if (mLast < 0)
            return true;
        return false;
    }

    /**
     * Valid needs a non-negative first channel, an ITM or STM encoding, and both ends no greater
     * than that encoding's maximum from Configuration (the maximum itself is allowed); null or any
     * other encoding is invalid.
     */
    public boolean isValid() {
        if (mFirst < 0)
            return false;
        if (mTraceSourceEncodingType != null) {
            switch (mTraceSourceEncodingType) {
            case ITM:
                if (mFirst > Configuration.MAX_ITM_PORTS ||mLast > Configuration.MAX_ITM_PORTS) {
                    return false;
                }
                break;
            case STM:
                if (mFirst > Configuration.MAX_STM_CHANNELS ||mLast > Configuration.MAX_STM_CHANNELS) {
                    return false;
                }
                break;
            default:
                return false;
            }
            if (mLast > 0 && mLast < mFirst)
                return false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(ChannelBlock block) {
        if (block == this)
            return 0;
        if (block == null)
            return 0;
        // With equal first channels the raw mLast decides, so a single channel sorts before a
        // range starting at it: {3} against 3-5 gives -1 - 5 = -6.
        if (block.mFirst == mFirst)
            return mLast - block.mLast;
        return mFirst - block.mFirst;
    }

    /**
     * Places a channel relative to this block for ChannelSet.find's binary search: 0 inside, 1 if
     * the block lies wholly above the channel, -1 if below.
     */
    public int compareTo(int channel) {
        if (contains(channel))
            return 0;
        if (getFirst() > channel)
            return 1;
        return -1;
    }

    public boolean overlaps(ChannelBlock channel) {
        if (getFirst() > channel.getLast())
            return false;
        if (getLast() < channel.getFirst())
            return false;
        return true;
    }

    /**
     * True when the blocks touch with no gap on either side, e.g. 2-4 and 5-7; overlapping blocks
     * are not adjacent.
     */
    public boolean isAdjascent(ChannelBlock channel) {
        if (getFirst() == channel.getLast() + 1)
            return true;
        if (getLast() == channel.getFirst() - 1)
            return true;
        return false;
    }

    public boolean contains(int channel) {
        if (isSingleChannel()) {
            if (mFirst == channel)
                return true;
            return false;
        }
        if (mFirst <= channel && mLast >= channel)
            return true;
        return false;
    }

    /**
     * Checking both ends is enough because blocks are contiguous ranges.
     */
    public boolean contains(ChannelBlock channel) {
        if (contains(channel.getFirst()) && contains(channel.getLast()))
            return true;
        return false;
    }

    public boolean isContainedBy(ChannelBlock channel) {
        return channel.contains(this);
    }

    /**
     * Uses the raw fields like equals, so the encoding type is not part of equality or hashing.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mFirst;
        result = prime * result + mLast;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChannelBlock other = (ChannelBlock) obj;
        if (mFirst != other.mFirst)
            return false;
        if (mLast != other.mLast)
            return false;
        return true;
    }

    public TraceSourceEncodingType getTraceSourceEncodingType() {
        return mTraceSourceEncodingType;
    }

}
