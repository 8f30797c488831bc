/*
 * Reads and writes the IT-block state that the xPSR holds in bits 15 to 10 and 26 to 25, as text
 * such as "ITTE EQ" or "inactive". tokenise finds that text at the start of a string, writeITState
 * packs it into a register value, and formatITState rebuilds the text, so the two round-trip.
 */
package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.util.InjectiveMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ITStateFormatter
{
	private static final Pattern IT_PATTERN = Pattern.compile("((IT[ET]{0,3} \\p{Alpha}{2})" + "|inactive).*", Pattern.CASE_INSENSITIVE);
	private static final String INACTIVE = "inactive";
	private static final String IT = "IT";
	private static final char THEN = 'T';
	private static final char ELSE = 'E';
	private static final InjectiveMap<Integer, String> CONDITIONS = new InjectiveMap<Integer, String>();
	
	static
	{
		CONDITIONS.put(0, "EQ");
		CONDITIONS.put(1, "NE");
		CONDITIONS.put(2, "CS");
		CONDITIONS.put(3, "CC");
		CONDITIONS.put(4, "MI");
		CONDITIONS.put(5, "PL");
		CONDITIONS.put(6, "VS");
		CONDITIONS.put(7, "VC");
		CONDITIONS.put(8, "HI");
		CONDITIONS.put(9, "LS");
		CONDITIONS.put(10, "GE");
		CONDITIONS.put(11, "LT");
		CONDITIONS.put(12, "GT");
		CONDITIONS.put(13, "LE");
		CONDITIONS.put(14, "AL");
		CONDITIONS.put(15, "NV");
	}
	
	public void formatITState(long value, StringBuilder builder)
	{
		// Rebuilds the eight state bits, taking the upper six from bits 15 to 10 and the lower two
		// from bits 26 to 25.
		int state = (int) ((value >> 8) & 0xFC) + ((int) (value >> 25) & 0x3);
		
		if (state == 0)
		{
			builder.append(INACTIVE);
			
			return;
		}
		
		// The upper four bits of the state hold the base condition.
		final int base = (state & 0xF0) >> 4;
		// The lowest bit of the base condition decides which mask bits mean 'then'.
		final int then = (state & 0x10) >> 4;
		
		builder.append(IT);
		
		final int lowest = Integer.lowestOneBit(state);
		
		// Each mask bit above the lowest set bit adds one T or E. For state 0x0C (EQ, mask 1100),
		// lowest is 0x04, and bit 0x08 differs from the base's low bit, giving "ITE EQ".
		for (int i = 0x08; i > lowest; i = i >> 1)
		{
			int cond = ((((state & i) == 0) ? 0 : 1));
			
			builder.append(then == cond ? THEN : ELSE);
		}
		
		builder.append(' ');
		builder.append(CONDITIONS.get(base));
	}
	
	public String tokenise(String value)
	{
		Matcher itm = IT_PATTERN.matcher(value);
		
		return itm.matches() ? itm.group(1) : null;
	}
	
	public long writeITState(long register, String state) throws DebugException
	{
		int cond;
		
		register &= ~0x06000000;
		register &= ~0xFC00;
		
		if (state.equalsIgnoreCase(INACTIVE))
		{
			return register;
		}
		
		// Any two-letter pair outside the table, such as "XX", is rejected.
		String condstr = state.substring(state.length() - 2).toUpperCase();
		
		if (!CONDITIONS.containsValue(condstr))
		{
			// /CLOVER:OFF
			throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(state));
			// /CLOVER:ON
		}
		
		cond = CONDITIONS.getKey(condstr);
		
		int block = cond << 4;
		int then = cond & 0x1;
		int i;
		int index = state.indexOf(' ');
		
		// The letters after "IT" fill mask bits 3, 2 and 1 in turn; a T stores the condition's low
		// bit and an E stores its inverse. The line after the loop then adds the closing 1 one bit
		// lower, so "ITE EQ" gives block 0x0C.
		for (i = 2; i < index; i++)
		{
			switch (Character.toUpperCase(state.charAt(i)))
			{
				case THEN:
				if (then == 1)
				{
					block |= 1<<(5-i);
				}
				
				break;
				
				case ELSE:
				
				if (then == 0)
				{
					block |= 1<<(5-i);
				}
				
				break;
				
				default:
			}
		}
		
		block |= 1<<(5-i);
		
		register |= (block & 3) << 25;
		register |= (block & 0xFC) << 8;
		
		return register;
	}
}
