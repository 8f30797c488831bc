package com.belbelio.debug.trace.decode;

/**
 * Record of Overflow messages.
 */
public class TraceRecordOverflow extends TraceInfoRecord
{
	/**
	 * Construct an Overflow record
	 */
	public TraceRecordOverflow(String text)
	{
		// The text is passed through unchanged.
		super(text);
	}
}
