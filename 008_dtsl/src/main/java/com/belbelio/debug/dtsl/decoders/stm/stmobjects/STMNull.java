/*
 * A null event with an optional timestamp, rendered as "NULL", or as "NULL: TS=..." when a
 * timestamp is set.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMNull extends STMObject {
	
	public STMNull()
	{
		super();
	}
	
	public STMNull(STMTimestamp timestamp)
	{
		super(timestamp);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);

		sb.append("NULL");
		
		if(this.getTimestamp() != null)
		{
			sb.append(": TS=");
			sb.append(this.getTimestamp().toString());
		}
		
		return sb.toString();
	}
}
