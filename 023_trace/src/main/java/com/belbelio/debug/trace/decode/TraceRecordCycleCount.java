/*
 * Message record holding a cycle count, with text defaulting to a localized label when no type is
 * given. Equality, hashing and ordering use only the count, so records with different text but
 * equal counts are equal and sort together.
 */
package com.belbelio.debug.trace.decode;

public class TraceRecordCycleCount extends TraceMessageRecord implements Comparable<TraceRecordCycleCount> {

	private final int mCycleCount;

	public TraceRecordCycleCount(int cycleCount, String type) {
		super(type != null ? type : Messages.CYCLE_COUNT.getLocalisedValue());
		mCycleCount = cycleCount;
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.CYCLE_COUNT;
	}
	
	@Override
	public String getRecordTypeString() {
		return Messages.RECORD_TYPE_TITLE_7.getLocalisedValue();
	}

	/**
	 * Widens the int count, the same value getCycles returns.
	 */
	public long getTimestamp() {
		return mCycleCount;
	}

	@Override
	public String toString() {
		return super.getText();
	}
	
	@Override
	public int hashCode() {
		return mCycleCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof TraceRecordCycleCount) {
			if (mCycleCount == ((TraceRecordCycleCount) obj).mCycleCount) {
				return true;
			}				
		}
		return false;
	}

	@Override
	public int compareTo(TraceRecordCycleCount o) {
		// Explicit comparisons rather than subtraction, which could overflow for counts of
		// opposite sign.
		if (mCycleCount == o.mCycleCount) {
			return 0;
		}
		if (mCycleCount < o.mCycleCount) {
			return -1;
		}
		return 1;
	}

	public long getCycles() {
		return mCycleCount;
	}

}
