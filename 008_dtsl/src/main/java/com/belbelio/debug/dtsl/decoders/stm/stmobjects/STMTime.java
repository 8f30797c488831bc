/*
 * Carries a decoded time value and the number of its clock source, optionally with the decoder's
 * own timestamp, which is separate from the time value.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMTime extends STMObject {
	private long time;
	private int clockSource;
	
	public STMTime(long time, int clockSource)
	{
		super();
		this.time = time;
		this.clockSource = clockSource;
	}
	
	public STMTime(long time, int clockSource, STMTimestamp timestamp)
	{
		super(timestamp);
		this.time = time;
		this.clockSource = clockSource;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public int getClockSource()
	{
		return clockSource;
	}
	
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    // The clock source prints in decimal, e.g. "TIME: S=2, T=ff".
	    sb.append("TIME: S=");
	    sb.append(Integer.toString(this.clockSource));
	    sb.append(", T=");  
	    // Prints the time as unsigned hex in lowercase with no padding, e.g. 255 gives ff and -1
	    // gives sixteen f digits.
	    sb.append(Long.toHexString(this.time));
	    
		if(this.getTimestamp() != null)
		{
			sb.append(", TS=");
			sb.append(this.getTimestamp().toString());
		}
		
	    return sb.toString();
	}
}
