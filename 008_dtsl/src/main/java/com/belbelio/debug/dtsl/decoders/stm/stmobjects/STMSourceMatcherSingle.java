/*
 * Selects exactly one master/channel pair; the master-only test accepts that master on any
 * channel.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMSourceMatcherSingle implements ISTMSourceMatcher {
	private int masterID;
	private int channelID;
	
	public STMSourceMatcherSingle(int masterID, int channelID)
	{
		this.masterID = masterID;
		this.channelID = channelID;
	}

	@Override
	public boolean matches(int masterID, int channelID) {
		// The parameters shadow the fields, so the stored values are reached through this.
		if ((masterID == this.masterID) && (channelID == this.channelID)) return true;
		else return false;
	}

	@Override
	public boolean matches(STMSource source) {
		// A null source throws NullPointerException.
		return this.matches(source.masterID, source.channelID);
	}
	
	@Override
	public boolean matches(int masterID)
	{
		if (masterID == this.masterID) return true;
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
