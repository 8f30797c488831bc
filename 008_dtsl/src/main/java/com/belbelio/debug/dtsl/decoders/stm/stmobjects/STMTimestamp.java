/*
 * A raw timestamp count and the frequency used to turn it into seconds. Ordering, equality and
 * hashing use only the count, so two stamps with equal counts but different frequencies compare
 * equal.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMTimestamp implements Comparable<STMTimestamp> {
	private long timestamp;
	private long freq;
	
	public STMTimestamp(long timestamp, long freq)
	{
		this.timestamp = timestamp;
		this.freq = freq;			
	}
	
	public long getTime()
	{
		return timestamp;
	}
	
	public long getFreq()
	{
		return freq;
	}
			
	/**
	 * Sorts non-negative counts in ascending order, then all negative counts in ascending order
	 * after them, e.g. 5 < 100 < -10 < -3; a null argument throws NullPointerException.
	 */
	public int compareTo(STMTimestamp t)
	{
		// First deal with the special cases of negative timestamps.
		if((timestamp >= 0) && (t.timestamp >= 0))
		{
			if (timestamp > t.timestamp) return 1;
			else if (timestamp < t.timestamp) return -1;
			else return 0;
		} 
		else // we have at least one negative timestamp
		if((timestamp < 0) && (t.timestamp < 0))
		{
			if (timestamp > t.timestamp) return 1;
			else if (timestamp < t.timestamp) return -1;
			else return 0;			
		}
		else // One positive and one negative timestamp
		{
			// The positive one is always the smaller
			if (timestamp < 0) return 1;
			else if (t.timestamp < 0) return -1;
			else return 0;
		}

	}
	
    /**
     * Overload that equals(Object) delegates to; it compares counts only and ignores freq.
     */
    public boolean equals(STMTimestamp t)
    {
    	if(t == null) return false;
    	
    	if(timestamp == t.timestamp) return true;
    	else return false;
    }
    
	public boolean equals(Object o)
	{
		if(o == null) return false;
		if(!(o instanceof STMTimestamp)) return false;
		
		return this.equals((STMTimestamp)o);
	}
	
    public int hashCode() { 
    	// The cast keeps the low 32 bits of the count, so equal counts always hash alike, as
    	// equals requires.
    	return (int)(timestamp & 0xffffffff);
    }
    
    public String toString()
    {
    	// A zero frequency prints the raw count and does not divide; otherwise the count is
    	// divided by freq to give seconds, e.g. 1500 at 1000 gives "1.5s".
    	if (freq == 0)
    	{
    		return Long.toString(timestamp);
    	} else {
    		double time = timestamp / (double)freq;
    		
    		return Double.toString(time) + "s";
    		
    	}

    }
}
