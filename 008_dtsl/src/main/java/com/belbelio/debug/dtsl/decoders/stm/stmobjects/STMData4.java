/*
 * Holds a payload of 4-bit values, one per byte, and renders it as one line of text with its
 * source, marker flag and optional timestamp.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Formatter;

public class STMData4 extends STMData {
	private byte[] data;
	
	public STMData4(STMSource source, boolean hasMarker, byte[] data)
	{
		super(source, hasMarker);
		// Cloning means later writes to the caller's array do not reach this object; a null array
		// throws NullPointerException here.
		this.data = data.clone();
	}
	
	public STMData4(STMSource source, boolean hasMarker, byte[] data, STMTimestamp timestamp)
	{
		super(source, hasMarker, timestamp);
		this.data = data.clone();
	}
		
	/**
	 * Returns the internal array itself, so writes by the caller change this object.
	 */
	@SuppressFBWarnings("EI_EXPOSE_REP") 
	public byte[] getData()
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
			sb.append("D4M : ");
		} else {
			sb.append("D4  : ");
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
			
			// A width of one adds no padding, so 0xA prints as 0xA; a negative byte prints
			// unsigned in two digits, e.g. -1 gives 0xFF.
			formatter.format("0x%1X",data[idx]);
		}
		
		formatter.close();
		
		return sb.toString();
	}
}
