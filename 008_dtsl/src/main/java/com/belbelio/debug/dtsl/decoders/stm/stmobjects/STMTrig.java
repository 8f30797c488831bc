/*
 * A trigger event with an 8-bit ID and an optional timestamp.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMTrig extends STMObject {
	private byte trigID;
	
	public STMTrig(byte trigID)
	{
		super();
		this.trigID = trigID;
	}
	
	public STMTrig(byte trigID, STMTimestamp timestamp)
	{
		super(timestamp);
		this.trigID = trigID;
	}
	
	public byte getTrigID()
	{
		return trigID;
	}
	
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    sb.append("TRIG: ID=");
	    // The byte prints signed in decimal, e.g. (byte)0x80 gives -128.
	    sb.append(Integer.toString(trigID));
	    
		if(this.getTimestamp() != null)
		{
			sb.append(", TS=");
			sb.append(this.getTimestamp().toString());
		}

		return sb.toString();
	}
}
