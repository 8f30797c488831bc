/*
 * Converts a CPSR value to and from readable text. formatRegister writes the N/Z/C/V/Q flags, the
 * GE bits, the IT state, the E/A/I/F/T/J bits and a mode name, in groups joined by underscores,
 * with uppercase meaning the bit is set. evaluateString parses such text back into bits, starting
 * from the value passed in, so fields the text leaves out keep their old bits. Both directions
 * share the static nameToBit and modes tables and one ITStateFormatter for the IT part.
 */
package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterFormatter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.InjectiveMap;

/**
 * Formatter class to prettify the CPSR register
 * 
 */
public class ARMCPSRRegisterFormatter implements IRegisterFormatter
{

	/**
	 * Shared by both directions: formatITState writes the IT group, while tokenise and
	 * writeITState read it back.
	 */
	private static final ITStateFormatter itFormatter = new ITStateFormatter();

	/**
	 * Bit positions here must match the masks used in formatRegister; for example "ge3" is bit 19,
	 * which is 0x80000 there.
	 */
	private static InjectiveMap<Object, Integer> nameToBit = new InjectiveMap<Object, Integer>();
	/**
	 * Mode values fill bits 4..0; Bad_Mode maps to null, and evaluateString skips that key so the
	 * null is never unboxed.
	 */
	private static InjectiveMap<String, Integer> modes = new InjectiveMap<String, Integer>();
	static
	{
		nameToBit.put("n", 31);
		nameToBit.put("z", 30);
		nameToBit.put("c", 29);
		nameToBit.put("v", 28);
		nameToBit.put("q", 27);
		nameToBit.put("j", 24);
		nameToBit.put("ge3", 19);
		nameToBit.put("ge2", 18);
		nameToBit.put("ge1", 17);
		nameToBit.put("ge0", 16);
		nameToBit.put("e", 9);
		nameToBit.put("a", 8);
		nameToBit.put("i", 7);
		nameToBit.put("f", 6);
		nameToBit.put("t", 5);

		modes.put("USR", 0x10);
		modes.put("FIQ", 0x11);
		modes.put("IRQ", 0x12);
		modes.put("SVC", 0x13);
		modes.put("MON", 0x16);
		modes.put("ABT", 0x17);
		modes.put("HYP", 0x1a);
		modes.put("UND", 0x1b);
		modes.put("SYS", 0x1f);
		modes.put("Bad_Mode", null);
		nameToBit.put(modes, 0);
	}

	/**
	 * Evaluate the string representation, return a byte array containing the result
	 * 
	 * @param value to alter
	 * 
	 * @param format string
	 * 
	 * @return a byte array containing the following result
	 * @throws DebugException if the string representation isn't of the correct format
	 */
	public byte[] evaluateString(byte[] value, String format) throws DebugException
	{
		// pos is where the current token starts and len is its length; len only grows while the
		// token is not recognised.
		int pos = 0, len = 1;
		long bits = ByteManipulator.longFromBytes(value);
		while (pos + len <= format.length())
		{
			String token = format.substring(pos, pos + len);
			if (token.equals("_"))
			{
				pos++;
				len = 1;
			}
			else if (token.endsWith("_"))
			{
				throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(format));
			}
			else
			{
				boolean mode = false;
				for (String modeName : modes.keySet())
				{
					// Matches against all the remaining text, ignoring case, so "svc" sets the
					// same mode as "SVC".
					if (format.substring(pos).toLowerCase().startsWith(modeName.toLowerCase()))
					{
						if (!modeName.equals("Bad_Mode"))
						{
							// The int ~0x1f is sign-extended to long, so only bits 4..0 are
							// cleared before the mode value is ORed in.
							bits &= (~0x1f);
							bits |= modes.get(modeName);
							pos += modeName.length();
							len = 1;
							mode = true;
							break;
						}
					}
				}
				if (!mode)
				{
					String itBlock = itFormatter.tokenise(format.substring(pos));
					if (itBlock != null)
					{
						bits = itFormatter.writeITState(bits, itBlock);
						pos += itBlock.length();
						len = 1;
					}
					else if (nameToBit.containsKey(token.toLowerCase()))
					{
						pos += len;
						len = 1;
						// The case of the first character chooses set or clear: "GE3" sets bit 19
						// and "ge3" clears it.
						if (Character.isUpperCase(token.charAt(0)))
						{
							bits |= 1L << nameToBit.get(token.toLowerCase());
						}
						else
						{
							bits &= ~(1L << nameToBit.get(token.toLowerCase()));
						}
					}
					else
					{
						// When nothing else matched, the token is widened by one character, so "g"
						// is retried as "ge" and then "ge3".
						len++;
					}
				}
			}
		}

		// The loop stops once pos+len passes the end of the text; len above 1 means trailing
		// characters matched nothing, so the text is rejected.
		if (pos != format.length() || len != 1)
		{
			throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(format));
		}
		return ByteManipulator.bytesFromLong(bits);
	}

	/**
	 * Return a string showing the register's value
	 */
	public String formatRegister(IRegister register, IConnection context, IExecutionContext execContext) throws DebugException
	{
		// For example, 0x600001D3 gives "nZCvq_ge3ge2ge1ge0_" then the IT group, then
		// "_eAIFtj_SVC".
		long value = register.getValueAsLong(execContext);

		StringBuilder b = new StringBuilder();

		// Show bits 31 (N), 30 (Z), 29 (C), 28 (V), and 27 (q), where q is sticky "Overflow" bit
		b.append((value & ~0x7fffffffL) != 0 ? "N" : "n");
		b.append((value & 0x40000000L) != 0 ? "Z" : "z");
		b.append((value & 0x20000000L) != 0 ? "C" : "c");
		b.append((value & 0x10000000L) != 0 ? "V" : "v");
		b.append((value & 0x8000000L) != 0 ? "Q" : "q");

		b.append("_");

		// Show bits 19, 18, 17, and 16 for GE3, GE2, GE1, and GE0
		b.append((value & 0x80000L) != 0 ? "GE3" : "ge3");
		b.append((value & 0x40000L) != 0 ? "GE2" : "ge2");
		b.append((value & 0x20000L) != 0 ? "GE1" : "ge1");
		b.append((value & 0x10000L) != 0 ? "GE0" : "ge0");

		b.append("_");

		// The IT group sits between two separators, in the same place evaluateString expects it.
		itFormatter.formatITState(value, b);

		b.append("_");

		// Show bits 9 (E), 8 (A), 7 (I), 6 (F), 5 (T) and 24 (J)
		b.append((value & 0x200L) != 0 ? "E" : "e");
		b.append((value & 0x100L) != 0 ? "A" : "a");
		b.append((value & 0x80L) != 0 ? "I" : "i");
		b.append((value & 0x40L) != 0 ? "F" : "f");
		b.append((value & 0x20L) != 0 ? "T" : "t");
		b.append((value & 0x01000000L) != 0 ? "J" : "j");

		b.append("_");

		// Show mode field, M[4:0]:
		int mode = (int) (value & 0x1fL);
		// These cases repeat the values in the modes table; any other M[4:0] value prints
		// Bad_Mode.
		switch (mode)
		{
			case 0x10:
				b.append("USR");
				break;
			case 0x11:
				b.append("FIQ");
				break;
			case 0x12:
				b.append("IRQ");
				break;
			case 0x13:
				b.append("SVC");
				break;
			case 0x16:
				b.append("MON");
				break;
			case 0x17:
				b.append("ABT");
				break;
			case 0x1A:
				b.append("HYP");
				break;
			case 0x1B:
				b.append("UND");
				break;
			case 0x1F:
				b.append("SYS");
				break;
			default:
				b.append("Bad_Mode");
				break;
		}

		return b.toString();

	}

}
