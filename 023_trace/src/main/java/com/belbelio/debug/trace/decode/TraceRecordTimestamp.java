package com.belbelio.debug.trace.decode;

/**
 * Timestamp records.
 */
public class TraceRecordTimestamp extends TraceMessageRecord
{
	private final long mTimestamp;

	/**
	 * A dummy only helps to align merged data trace and is dropped from the merged output.
	 */
	private boolean mDiscard = false;

	public TraceRecordTimestamp(long timestamp)
	{
		super(Messages.TIMESTAMP_1.getLocalisedValue() + " " + timestamp);
		mTimestamp = timestamp;
	}

	@Override
	public MessageType getMessageType()
	{
		return MessageType.TIMESTAMP;
	}

	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_11.getLocalisedValue();
	}

	public long getTimestamp()
	{
		return mTimestamp;
	}

	public boolean isDiscard()
	{
		return mDiscard;
	}

	/**
	 * Same timestamp, marked as discard.
	 */
	public TraceRecordTimestamp constructDummy()
	{
		TraceRecordTimestamp dummy = new TraceRecordTimestamp(mTimestamp);
		dummy.mDiscard = true;
		return dummy;
	}
}
