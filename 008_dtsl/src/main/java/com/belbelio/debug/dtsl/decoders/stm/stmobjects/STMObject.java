package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

/**
 * Base of every decoded item. The timestamp stays null when the item carries none, and
 * bufferPosition stays 0 until set.
 */
public class STMObject {
	protected STMTimestamp timestamp;
	private long bufferPosition = 0L;
	
	public STMObject()
	{
		this.timestamp = null;
	}

	public STMObject(STMTimestamp timestamp)
	{
		this.timestamp = timestamp;
	}
	
	public STMTimestamp getTimestamp()
	{
		return this.timestamp;
	}
	
	/**
	 * Trace buffer position that terminates the STM object data.
	 * @return the buffer position
	 */
	public long getBufferPosition() { return bufferPosition; }
	
	/**
	 * Sets the buffer position that terminates the STM object data.
	 * @param bufferPosition  The trace buffer position that corresponds to
	 * the position _after_ the STM data for this object has been consumed.
	 */
	public void setBufferPosition(long bufferPosition) { this.bufferPosition = bufferPosition; }
}
