/*
 * A warning-type record built from either plain text or a formatted message, each passed straight
 * to the superclass.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.text.IFormattedMessage;

public class TraceWarningRecord extends TraceMessageRecord
{
	public TraceWarningRecord(String text)
	{
		super(text);
	}
	
	
	public TraceWarningRecord(IFormattedMessage msg)
	{
		super(msg);
	}
	
	@Override
	public MessageType getMessageType()
	{
		return MessageType.WARNING;
	}
	
	
	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_15.getLocalisedValue();
	}
}
