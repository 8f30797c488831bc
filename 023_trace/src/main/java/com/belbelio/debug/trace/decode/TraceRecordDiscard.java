package com.belbelio.debug.trace.decode;

/**
 * Record of Discard messages.
 */
public class TraceRecordDiscard extends TraceInfoRecord
{
	/**
	 * Construct a Discard record
	 */
	public TraceRecordDiscard(String text)
	{
		// The text is passed through unchanged.
		super(text);
	}
}
