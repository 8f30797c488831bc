/*
 * Ordered list of BitPattern strings, each paired with an integer key.
 */
package com.belbelio.debug.trace.decode;

import java.util.ArrayList;

public class BitPatternList
{
	private static class Entry
	{
		public Entry(String pattern, int key)
		{
			mPattern = pattern;
			mKey = key;
		}
		
		String mPattern;
		int mKey;		
	}
	
	ArrayList<Entry> mList = new ArrayList<BitPatternList.Entry>();
	
	public void add(String pattern, int key)
	{
		mList.add(new Entry(pattern, key));
	}
	
	/**
	 * The first added pattern that matches wins; -1 means none matched.
	 */
	public int findKey(int value)
	{
		for (Entry entry : mList)
		{
			if (BitPattern.matches(value, entry.mPattern))
			{
				return entry.mKey;
			}
		}
		
		return -1;
	}
	
	/**
	 * Appends the other list's entries, keeping their order.
	 */
	public void addAll(BitPatternList patterns)
	{
		for (Entry entry : patterns.mList)
		{
			mList.add(entry);
		}
	}
}
