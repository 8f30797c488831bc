/*
 * Base for decoded STM data payloads: it holds the source master/channel pair and whether the
 * packet carried a marker, and subclasses add a payload array of one width.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public abstract class STMData extends STMObject {
	private STMSource source;
	private boolean hasMarker; 
	
	/**
	 * Leaves the timestamp null, so subclass toString output has no TS part.
	 */
	public STMData(STMSource source, boolean hasMarker)
	{
		super();
		this.source = source;
		this.hasMarker = hasMarker;
	}
	
	public STMData(STMSource source, boolean hasMarker, STMTimestamp timestamp)
	{
		super(timestamp);
		this.source = source;
		this.hasMarker = hasMarker;
	}
	
	public boolean getHasMarker()
	{
		return hasMarker;
	}
	
	public STMSource getSource()
	{
		return source;
	}
}
