/*
 * A VMID-type record whose display text is taken unchanged from the caller.
 */
package com.belbelio.debug.trace.decode;

/**
 * VMID records.
 */
public class TraceRecordVMID extends TraceMessageRecord
{
	/**
	 * Construct a VMID record
	 */
	public TraceRecordVMID(String text)
	{
		super(text);
	}
	
	
	@Override
	public MessageType getMessageType()
	{
		return MessageType.VMID;
	}


	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_14.getLocalisedValue();
	}
}
