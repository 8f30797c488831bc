/*
 * Holds a payload of 16-bit values, each stored in an int, and renders it as one line of text with
 * its source, marker flag and optional timestamp.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Formatter;

public class STMData16 extends STMData {
	private int[] data;
	
	public STMData16(STMSource source, boolean hasMarker, int[] data)
	{
		super(source, hasMarker);
		// Cloning means later writes to the caller's array do not reach this object; a null array
		// throws NullPointerException here.
		this.data = data.clone();
	}
	
	public STMData16(STMSource source, boolean hasMarker, int[] data, STMTimestamp timestamp)
	{
		super(source, hasMarker, timestamp);
		this.data = data.clone();
	}
		
	/**
	 * Returns the internal array itself, so writes by the caller change this object.
	 */
	@SuppressFBWarnings("EI_EXPOSE_REP") 
	public int[] getData()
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
			sb.append("D16M: ");
		} else {
			sb.append("D16 : ");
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
			
			// Pads to four hex digits, e.g. 42 prints as 0x002A; a value above 0xFFFF prints with
			// more digits, e.g. 0x12345 stays 0x12345.
			formatter.format("0x%04X",data[idx]);
		}
		
		formatter.close();
		
		return sb.toString();
	}
}
