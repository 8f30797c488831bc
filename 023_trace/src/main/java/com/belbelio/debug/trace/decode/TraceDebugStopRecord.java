/*
 * An info record for a debug stop: it passes the localised discontinuity message to
 * TraceInfoRecord and returns the same text as its record type string.
 */
package com.belbelio.debug.trace.decode;

public class TraceDebugStopRecord extends TraceInfoRecord
{
	public TraceDebugStopRecord()
	{
		super(Messages.DISCONTINUITY.getLocalisedValue());
	}

	@Override
	public String getRecordTypeString()
	{
		return Messages.DISCONTINUITY.getLocalisedValue();
	}
}
