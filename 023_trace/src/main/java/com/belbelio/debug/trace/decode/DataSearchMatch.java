/*
 * Immutable record of one data-search hit: hit index, address, value, timestamp and position.
 * Every field is final, set only by the constructor, and read through getters.
 */
package com.belbelio.debug.trace.decode;

public class DataSearchMatch
{
	private final long mHitIndex;
	private final long mAddress;
	private final long mValue;
	private final long mTimestamp;
	private final long mPosition;
	
	public DataSearchMatch(long hitIndex, long address, long value, long timestamp, long position)
	{
		mHitIndex = hitIndex;
		mAddress = address;
		mValue = value;
		mTimestamp = timestamp;
		mPosition = position;
	}

	public long getHitIndex() {
		return mHitIndex;
	}
	
	public long getAddress() {
		return mAddress;
	}

	public long getValue() {
		return mValue;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public long getPosition() {
		return mPosition;
	}
}
