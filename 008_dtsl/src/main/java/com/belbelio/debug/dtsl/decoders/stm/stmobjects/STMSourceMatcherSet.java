/*
 * Selects sources listed in a set supplied by the caller, checking each entry in a linear scan.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import java.util.Set;

public class STMSourceMatcherSet implements ISTMSourceMatcher {
	private Set<STMSource> sources;
	
	public STMSourceMatcherSet(Set<STMSource> sources)
	{
		// Keeps the caller's set rather than a copy, so later changes to that set change what
		// matches.
		this.sources = sources;
	}

	@Override
	public boolean matches(int masterID, int channelID) {
		STMSource source = new STMSource(masterID, channelID);

		// STMSource has no equals(), so compare field by field
		for (STMSource s : sources)
		{
			if (source.isEqual(s)) return true;
		}

		return false;
	}

	@Override
	public boolean matches(STMSource source) {
		return this.matches(source.masterID, source.channelID);
	}

	@Override
	public boolean matches(int masterID)
	{
		for (STMSource s : sources)
		{
			// True if any listed pair has this master, whatever its channel.
			if (masterID == s.masterID) return true;
		}
		
		return false;
	}
	
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    sb.append("[");

	    // Entries appear in the set's iteration order, which depends on the set implementation.
	    for(STMSource s : sources)
	    {
		    sb.append("{M:");
		    sb.append(s.masterID);
		    sb.append(",C:");
		    sb.append(s.channelID);
		    sb.append("}");	    	
	    }
	    
	    sb.append("]");
	    
	    return sb.toString();
	}
}
