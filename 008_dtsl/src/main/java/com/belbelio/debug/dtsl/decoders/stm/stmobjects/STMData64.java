/*
 * Holds a payload of 64-bit values and renders it as one line of text with its source, marker flag
 * and optional timestamp.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Formatter;

public class STMData64 extends STMData {
	private long[] data;
	
	public STMData64(STMSource source, boolean hasMarker, long[] data)
	{
		super(source, hasMarker);
		// Cloning means later writes to the caller's array do not reach this object; a null array
		// throws NullPointerException here.
		this.data = data.clone();
	}
	
	public STMData64(STMSource source, boolean hasMarker, long[] data, STMTimestamp timestamp)
	{
		super(source, hasMarker, timestamp);
		this.data = data.clone();
	}
	
	/**
	 * Returns the internal array itself, so writes by the caller change this object.
	 */
	@SuppressFBWarnings("EI_EXPOSE_REP") 
	public long[] getData()
	{
		return data;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);
		Formatter formatter = new Formatter(sb);

		// The source must not be null, or this line throws.
		sb.append(this.getSource().toString());
		
		if(this.getHasMarker())
		{
			sb.append("D64M: ");
		} else {
			sb.append("D64 : ");
		}
		
		if(this.getTimestamp() != null)
		{
			sb.append("TS =");
			sb.append(this.getTimestamp().toString());
			sb.append(", ");
		}
		
		sb.append("D = ");
		
		for (int idx=0;(idx < data.length);idx++)
		{
			if(idx != 0) 
			{
				sb.append(", ");
			}
			
			// Pads to sixteen digits, e.g. 1 prints 0x0000000000000001; a negative long prints as
			// unsigned, e.g. -1 gives sixteen F digits.
			formatter.format("0x%016X",data[idx]);
		}
		
		formatter.close();
		
		return sb.toString();
	}
}
