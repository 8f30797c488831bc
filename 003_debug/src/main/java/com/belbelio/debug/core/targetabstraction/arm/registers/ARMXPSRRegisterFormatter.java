/*
 * Converts an ARM xPSR value to and from text such as "Nzcvq_t_inactive_0". formatRegister writes
 * each flag in upper case when it is set and in lower case when it is clear, then the IT state,
 * then the low byte in decimal. evaluateString parses the same syntax back into register bytes.
 * Both directions hand the IT-block text to the shared ITStateFormatter, and the GE flags appear
 * only when the constructor is told the core has them.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARMXPSRRegisterFormatter implements IRegisterFormatter
{
	private final static ITStateFormatter itFormatter = new ITStateFormatter();
	/**
	 * Maps each lower-case flag name to its bit number; evaluateString looks tokens up here after
	 * lower-casing them.
	 */
	private final InjectiveMap<Object, Integer> nameToBit;
	private final boolean hasGEFlags;

	ARMXPSRRegisterFormatter(boolean hasGEFlags)
	{
		this.hasGEFlags = hasGEFlags;

		nameToBit = new InjectiveMap<Object, Integer>();
		nameToBit.put("n", 31);
		nameToBit.put("z", 30);
		nameToBit.put("c", 29);
		nameToBit.put("v", 28);
		nameToBit.put("q", 27);

		if (this.hasGEFlags)
		{
			nameToBit.put("ge3", 19);
			nameToBit.put("ge2", 18);
			nameToBit.put("ge1", 17);
			nameToBit.put("ge0", 16);
		}

		nameToBit.put("t", 24);
	}

	/**
	 * Grows a token one character at a time from pos until it is a "_" separator, a digit run, a
	 * flag name or an IT block, then moves pos past it and resets the length to one. Flags not
	 * named in the text keep their bits from the incoming value.
	 */
	public byte[] evaluateString(byte[] value, String format) throws DebugException
	{
		int pos = 0;
		int length = 1;
		long result;
		String token;
		String itBlock;
		Pattern pattern;
		Matcher matcher;

		result = ByteManipulator.longFromBytes(value);

		while (pos + length <= format.length())
		{
			token = format.substring(pos, pos + length);

			if (token.equals("_"))
			{
				pos++;
				length = 1;

				continue;
			}

			// A longer token that ends in "_" means the characters before the separator matched
			// nothing, so the format is rejected.
			if (token.endsWith("_"))
				// /CLOVER:OFF
				throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(format));

			// /CLOVER:ON

			pattern = Pattern.compile("([0-9]+).*");
			matcher = pattern.matcher(format.substring(pos));

			// The digit test runs on the rest of the string rather than the token, so the whole
			// number is taken at once; "_12" sets the low byte to 12, and anything above 255 is
			// rejected.
			if (matcher.matches())
			{
				String digits;

				digits = matcher.group(1);
				int exceptionNumber;

				try
				{
					exceptionNumber = Integer.parseInt(digits);
				}
				catch (NumberFormatException e)
				{
					throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(format));
				}

				if (exceptionNumber > 0xFF)
					throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(format));

				result = result & ~0xFF | exceptionNumber;
				pos += digits.length();
				length = 1;

				continue;
			}

			if (nameToBit.containsKey(token.toLowerCase()))
			{
				// Only the first character's case matters, so "Ge3" sets bit 19 and "ge3" clears
				// it.
				if (Character.isUpperCase(token.charAt(0)))
					result |= 1L << nameToBit.get(token.toLowerCase());
				else
					result &= ~(1L << nameToBit.get(token.toLowerCase()));

				pos += length;
				length = 1;

				continue;
			}

			itBlock = itFormatter.tokenise(format.substring(pos));

			if (itBlock != null)
			{
				result = itFormatter.writeITState(result, itBlock);
				pos += itBlock.length();
				length = 1;

				continue;
			}

			length++;
		}

		// Characters that never formed a token leave length above one, as a trailing "x" would,
		// and the format is rejected.
		if ((pos != format.length()) || (length != 1))
			
			throw new DebugException(Messages.INVALID_REGISTER_FORMAT.format(format));

		return ByteManipulator.bytesFromLong(result);
	}

	public String formatRegister(IRegister register, IConnection connection, IExecutionContext context) throws DebugException
	{
		long value;
		StringBuilder builder = new StringBuilder();

		value = register.getValueAsLong(context);
		builder.append((value & 0x80000000) != 0 ? 'N' : 'n');
		builder.append((value & 0x40000000L) != 0 ? 'Z' : 'z');
		builder.append((value & 0x20000000L) != 0 ? 'C' : 'c');
		builder.append((value & 0x10000000L) != 0 ? 'V' : 'v');
		builder.append((value & 0x08000000L) != 0 ? 'Q' : 'q');
		// The underscores between groups let evaluateString parse this output back to the same
		// value.
		builder.append('_');

		if (hasGEFlags)
		{
			builder.append((value & 0x80000) != 0 ? "GE3" : "ge3");
			builder.append((value & 0x40000) != 0 ? "GE2" : "ge2");
			builder.append((value & 0x20000) != 0 ? "GE1" : "ge1");
			builder.append((value & 0x10000) != 0 ? "GE0" : "ge0");
			builder.append("_");
		}

		builder.append((value & 0x01000000) != 0 ? 'T' : 't');
		builder.append('_');
		itFormatter.formatITState(value, builder);
		builder.append('_');
		builder.append(value & 0xff);

		return builder.toString();
	}

}
