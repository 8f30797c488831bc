/*
 * Wraps a timestamp as a regressive-timestamp record whose text is the localised timestamp label,
 * a space and the value in decimal.
 */
package com.belbelio.debug.trace.decode;

/**
 * Regressive Timestamp records.
 */
public class TraceRecordRegressiveTimestamp extends TraceMessageRecord
{
	/**
	 * Construct a regressive Timestamp record
	 */
	public TraceRecordRegressiveTimestamp(long timestamp)
	{
		super(Messages.TIMESTAMP.getLocalisedValue() + " " + timestamp);
		mTimestamp = timestamp;
	}
	
	
	@Override
	public MessageType getMessageType()
	{
		return MessageType.REGRESSIVE_TIMESTAMP;
	}

	
	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_10.getLocalisedValue();
	}


	private long mTimestamp;

	
	public long getTimestamp()
	{
		return mTimestamp;
	}
}
