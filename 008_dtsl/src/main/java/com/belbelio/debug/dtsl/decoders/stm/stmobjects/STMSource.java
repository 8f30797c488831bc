/*
 * Fixed master/channel pair that identifies where STM data came from, rendered as e.g.
 * "[M:1,C:7]".
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMSource {
	public final int masterID;
	public final int channelID;
	
	public STMSource(int masterID, int channelID)
	{
		this.masterID = masterID;
		this.channelID = channelID;
	}
	
	/**
	 * Compares the two IDs rather than identity; equals and hashCode are not overridden, so hashed
	 * collections still compare STMSource by identity. A null argument throws.
	 */
	public boolean isEqual(STMSource s)
	{
		if ((masterID == s.masterID) && (channelID == s.channelID)) return true;
		else return false;
	}
	
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    sb.append("[M:");
	    sb.append(this.masterID);
	    sb.append(",C:");
	    sb.append(this.channelID);
	    sb.append("]");
	    
	    return sb.toString();
	}

}
