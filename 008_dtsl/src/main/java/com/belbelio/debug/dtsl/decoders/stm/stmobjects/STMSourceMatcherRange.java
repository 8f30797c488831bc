/*
 * Selects sources whose master and channel IDs each fall within inclusive bounds; the master-only
 * test ignores the channel bounds.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMSourceMatcherRange implements ISTMSourceMatcher {
	private int masterIDLower;
	private int masterIDUpper;
	private int channelIDLower;
	private int channelIDUpper;
	
	public STMSourceMatcherRange(int masterIDLower, int masterIDUpper, int channelIDLower, int channelIDUpper)
	{
		this.masterIDLower = masterIDLower;
		this.masterIDUpper = masterIDUpper;
		this.channelIDLower = channelIDLower;
		this.channelIDUpper = channelIDUpper;
	}

	@Override
	public boolean matches(int masterID, int channelID) {		
		// Both bounds are inclusive, e.g. masters 0..3 and channels 10..20 accept (3,10) but
		// reject (4,10) and (3,21); if a lower bound exceeds its upper bound, nothing matches.
		if ((masterIDLower <= masterID) && (masterID <= masterIDUpper) && (channelIDLower <= channelID) && (channelID <= channelIDUpper)) return true;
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
		// A master inside its range matches here even when none of its channels would pass the
		// two-argument test.
		if ((masterIDLower <= masterID) && (masterID <= masterIDUpper)) return true;
		else return false;
	}
	
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    sb.append("[M:");
	    sb.append(this.masterIDLower);
	    sb.append("..");
	    sb.append(this.masterIDUpper);
	    sb.append(",C:");
	    sb.append(this.channelIDLower);
	    sb.append("..");
	    sb.append(this.channelIDUpper);
	    sb.append("]");
	    
	    return sb.toString();
	}
}
