/*
 * Matches ints against pattern strings read most significant bit first: spaces and tabs are
 * skipped, '0' and '1' are fixed bits, and any other character is a don't-care.
 */
package com.belbelio.debug.trace.decode;

public class BitPattern
{
	public static int mask(String bits)
	{
		int mask = 0;
		for (char ch : bits.toCharArray())
		{
			switch(ch)
			{
			case '\t':
			case ' ':
				break;
			case '0':
			case '1':
				mask = (mask << 1) + 1;
				break;
			default:
				mask = (mask << 1) + 0;				
			}
		}
		return mask;
	}
	
	public static int value(String bits)
	{
		int value = 0;
		for (char ch : bits.toCharArray())
		{
			switch(ch)
			{
			case '\t':
			case ' ':
				break;						
			case '1':
				value = (value << 1) + 1;
				break;
			default:
				value = (value << 1) + 0;				
			}
		}
		return value;
	}
	
	/**
	 * Example: "1x0" gives mask 5 and value 4, so input 6 matches.
	 */
	public static boolean matches(int input, String pattern)
	{
		if ((input & mask(pattern)) == value(pattern))
		{
			return true;
		}
		else
		{
			return false;		
		}
	}
}
