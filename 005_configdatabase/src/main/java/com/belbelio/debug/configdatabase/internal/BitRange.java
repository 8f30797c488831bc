package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Inclusive range of bit positions, written highest bit first, as in [10:4].
 */
public class BitRange implements IBitRange
{
	private int first;   // lower inclusive bound, lowest bit  i.e. 4  in [10:4]
	private int last;     // upper inclusive bound, highest bit i.e. 10 in [10:4]
	
	/**
	 * Two ranges are equal only when both bounds match.
	 */
	@Override
	public boolean equals(Object obj){
		if (!(obj instanceof BitRange))
			return false;
		BitRange other = (BitRange) obj;
		if (first == other.first && last == other.last)
			return true;
		return false;
	}
	
	@Override
	public int hashCode(){
		int hash = 17;
		hash = 31 *hash * first;
		hash = 31* hash * last;
		return hash;
	}

	public BitRange(int first, int last) {
		this.first = first;
		this.last = last;
	}

	/**
	 * Accepts "[n]" or "[high:low]". "[4]" gives first = last = 4, and "[10:4]" gives last = 10,
	 * first = 4. Missing brackets, a third part or a non-integer throws. Integer.parseInt does not
	 * trim, so "[ 2:0 ]" is rejected.
	 */
	BitRange(String bitRange) throws ConfigDatabaseException {	
		if (!(bitRange.startsWith("[") && bitRange.endsWith("]")))
			throw new ConfigDatabaseException(Messages.MALFORMED_BIT_RANGE_STRING.format(bitRange)); 
		String tmp = bitRange.substring(1, bitRange.length() - 1);
		String[] arr = tmp.split(":");
		try {
			if (arr.length == 1)
			{
				// single bit in range e.g. bit 4: [4]
				first = Integer.parseInt(arr[0]);
				last  = first;
			}
			else if (arr.length == 2) 
			{
				// bit range e.g. 0 to 2: [2:0] 
				last  = Integer.parseInt(arr[0]);
				first = Integer.parseInt(arr[1]);
			}
			else
			{
				// invalid bit range e.g. 0 to 2: [0:0:2]
				throw new ConfigDatabaseException(Messages.MALFORMED_BIT_RANGE_STRING.format(bitRange)); 
			}
		} catch (NumberFormatException ne) {
			throw new ConfigDatabaseException(Messages.MALFORMED_BIT_RANGE_STRING.format(bitRange)); 
		}	
	}

	/**
	 * This function can be used to parse and return each bit range from the given string, taking into account that
	 * each bit range is enclosed in square brackets. Moreover, some properties have more than one sets of bit ranges, 
	 * each of which ranges have their own square brackets, contiguously matched with each other. Therefore by splitting
	 * them at those contiguous brackets eases us to create the corresponding IBitRange objects. 
	 */
	public static List<IBitRange> getBitRangesFromString(String str) throws ConfigDatabaseException {
		List<IBitRange> bitRanges = new ArrayList<IBitRange>();
		// Splitting "[7:4][2:0]" on "][" gives "[7:4" and "2:0]". The missing bracket on each
		// piece is restored before parsing.
		String[] tmp = str.split("\\]\\[");
		for (String string : tmp) {
			// if the split of the given string has not removed the opening bracket yet
			// assign it again, or otherwise keep the string as it is		
			string = string.startsWith("[") ? string : "[" + string;
			// if the split of the given string has not removed the closing bracket 
			// assign it again, or otherwise keep the string as it is		
			string = string.endsWith("]") ? string : string + "]";
			IBitRange bitRange = new BitRange(string);
			bitRanges.add(bitRange);
		}
		return bitRanges;
	}
	
	/**
	 * Produces the same form the string constructor accepts, so the output parses back to an equal
	 * range.
	 */
	@Override
	public String toString()
	{
		if (last == first)
		{
			// bit range is a single bit e.g. 3 => [3]
			return "[" + last + "]";
		}

		// bit range e.g. [  2:0 ]
		return "[" + last + ":" + first + "]"; 
	}

	@Override
	public int getLast() {
		return last;
	}

	@Override
	public int getFirst() {
		return first;
	}
}
