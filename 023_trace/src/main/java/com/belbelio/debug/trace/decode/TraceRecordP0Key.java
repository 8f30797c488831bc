/*
 * Collects the data-trace records that belong to one P0 key into a list created on first use. Once
 * the key is discarded, it ignores every further record. Changing the cancel state rebuilds the
 * display text.
 */
package com.belbelio.debug.trace.decode;

import java.util.ArrayList;

/**
 * P0 key records.
 */
public class TraceRecordP0Key extends TraceMessageRecord
{
	/**
	 * Construct a P0 key record
	 */
	public TraceRecordP0Key(int p0Key)
	{
		super(makeText(p0Key, false));
		mP0Key = p0Key;
	}


	private static String makeText(int p0Key, boolean canceled)
	{
		String s = Messages.P0KEY_TEXT.getLocalisedValue() + p0Key;
		if (canceled)
			s += Messages.CANCELED_2.getLocalisedValue();
		
		return s;
	}
	
	@Override
	public boolean hasIndex()
	{
		return false;
	}
	
	@Override
	public MessageType getMessageType()
	{
		return MessageType.DATA_TRACE;
	}

	
	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_9.getLocalisedValue();
	}


	private boolean mCanceled = false;
	private final int mP0Key;
	ArrayList<TraceRecord> mDataRecords = null;
	private boolean mDiscard = false;
	int mDataAddressCount = 0;
	
	
	public boolean isCanceled()
	{
		return mCanceled;
	}


	public void setCanceled(boolean canceled)
	{
		this.mCanceled = canceled;
		this.setMessageText(makeText(mP0Key, canceled));
	}


	public int getP0Key()
	{
		return mP0Key;
	}


	/** add a record to a p0Key object */
	public void addDataRecord(TraceRecord traceRecord)
	{
		if (mDiscard)
			return; // don't bother adding data records after discard.
		
		if (traceRecord instanceof TraceRecordDataTrace.DataAddress)
		{
			// The count goes 0, 1, 2, so the third and later data addresses are dropped; other
			// record types are not limited.
			if (mDataAddressCount > 1) // limit the number of data addresses per P0 key.
				return;
			else
				++mDataAddressCount;
		}
			
		// Until a record is accepted, getDataRecords returns null rather than an empty list.
		if (mDataRecords == null)
			mDataRecords = new ArrayList<TraceRecord>();
		
		mDataRecords.add(traceRecord);
	}


	public ArrayList<TraceRecord> getDataRecords()
	{
		return mDataRecords;
	}


	public boolean isDiscard()
	{
		return mDiscard;
	}


	public void setDiscard(boolean discard)
	{
		this.mDiscard = discard;
		mDataRecords = null;
		mDataAddressCount = 0;
	}


	public TraceRecordP0Key constructDummy()
	{
		TraceRecordP0Key n = new TraceRecordP0Key(mP0Key);
		n.setCanceled(mCanceled);
		// Set directly, because the new record has no list to clear; it will drop every record
		// added later.
		n.mDiscard = true;
		return n;
	}
}
