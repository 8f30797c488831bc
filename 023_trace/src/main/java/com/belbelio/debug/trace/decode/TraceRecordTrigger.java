/*
 * A trigger record with fixed localised text; because hasDescription returns true, its localised
 * tooltip text serves as the description.
 */
package com.belbelio.debug.trace.decode;

/**
 * trigger record.
 */
public class TraceRecordTrigger extends TraceMessageRecord
{
	/**
	 * Construct a trigger record
	 */
	public TraceRecordTrigger()
	{
		super(Messages.TRIGGER.getLocalisedValue());
	}
	
	
	@Override
	public MessageType getMessageType()
	{
		return MessageType.TRIGGER;
	}

	
	@Override
	public boolean hasDescription()
	{
		return true;
	}
	
	@Override
	public String getDescription()
	{
		return Messages.TRIGGER_TOOLTIP.getLocalisedValue();
	}

	
	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_13.getLocalisedValue();
	}
}
