package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A JSON-compliant variable value styler.
 */
public class JSONOutputStyler extends AbstractOutputValueStyler
{
	private static final String[] SPECIAL_CHARS_DISPLAY = {
			"\\u0000",
			"\\u0001",
			"\\u0002",
			"\\u0003",
			"\\u0004",
			"\\u0005",
			"\\u0006",
			"\\u0007",
			"\\b",
			"\\t",
			"\\n",
			"\\u000b",
			"\\f",
			"\\r",
			"\\u000e",
			"\\u000f",
			"\\u0010",
			"\\u0011",
			"\\u0012",
			"\\u0013",
			"\\u0014",
			"\\u0015",
			"\\u0016",
			"\\u0017",
			"\\u0018",
			"\\u0019",
			"\\u001a",
			"\\u001b",
			"\\u001c",
			"\\u001d",
			"\\u001e",
			"\\u001f"
		};

	private static final String[] zeros = { "", "0", "00", "000" };

	private static final String[] topUnicode;
	static
	{
		topUnicode = new String[128];

		for (int i = 0; i < topUnicode.length; ++i)
		{
			String hexVal = Integer.toHexString(i + 128);
			topUnicode[i] = "\\u"+zeros[4-hexVal.length()]+hexVal;
		}
	}

	/**
	 * Default constructor.
	 */
	public JSONOutputStyler()
	{
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param configuration external configuration settings to be used by this formatter
	 */
	public JSONOutputStyler(OutputStylerConfiguration configuration)
	{
		super();
		setStyle(configuration);
	}

	static String stringifyRawChar(char ch)
	{
		String in = findSpecialChar(ch);
		if (in != null)
			return in;

		// Escape the character anyway if thats what it is
		final String[] replacers = new String[]{"\"", "\\"};
		String s = Character.valueOf(ch).toString();

		for (String r : replacers)
		{
			if (s.equals(r))
			{
				s = "\\" + r;
				break;
			}
		}
		return s;
	}

	/**
	 * Finds special characters.
	 *
	 * @param ch input character
	 * @return the valid JSON escape character or sequence to display a character with these
	 */
	private static String findSpecialChar(char ch)
	{
		if (ch >= 0 && ch <= 0x1f)
			return SPECIAL_CHARS_DISPLAY[ch];

		if (ch >= 0x100)
		{
			String hexVal = Integer.toHexString(ch);
			return "\\u"+zeros[4-hexVal.length()]+hexVal;
		}

		if (ch >= 0x80)
			return topUnicode[(0xff & ch) - 128];

		return null;
	}

	/**
	 * Escape the given string into the string builder.
	 *
	 * @param sb the string builder
	 * @param str the string to escape
	 */
	private static void escapeString(StringBuilder sb, String str)
	{
		for (int index=0;index < str.length();++index)
		{
			char ch = str.charAt(index);
			sb.append(stringifyRawChar(ch));
		}
	}

	@Override
	protected Integer getWidth(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		if (type.getProperties().hasEncoding() && (type.getProperties().getEncoding() == Encoding.SIGNED_CHAR || type.getProperties().getEncoding() == Encoding.UNSIGNED_CHAR) )
		{
			return null;
		}
		switch(getConversion(type, context, style))
		{
			case 'X':
				long size = 8;
				if (type.hasContainerSizeInBits())
				{
					size = type.getContainerSizeInBits(context).readTypedAsLong(context.getExecutionContext()) / 4;
				}
				return (int) size;
			case 'd':
			case 'g':
			case 'G':
				break;
		}

		return null;
	}

	@Override
	protected Integer getPrecision(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
			throws DebugException
	{
		return 6;
	}

	@Override
	protected String formatChar(short val, OutputStylerConfiguration style)
	{
		return "\""+stringifyRawChar((char) (0xff & val))+"\"";
	}

	@Override
	public char getConversion(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		if (type.getKind() == SymbolKinds.ENUMERATION_TYPE)
			return 'd';

		if (type.getProperties().isStringLiteral())
			return 's';

		if (style != null && !style.isDefault())
		{
			Iterator<String> optit = style.getOptions().iterator();
			while (optit.hasNext())
			{
				String o = optit.next().toLowerCase();
				if (o.equals("%def") || o.equals("%default"))
					break;
				if (o.equals("%bin") || o.equals("%binary"))
					return 'b';
				if (o.equals("%hex") || o.equals("%h"))
					return 'X';
				if (o.equals("%decimal") ||o.equals("%d"))
				{
					return isFloat(type, context) ? 'G' : 'd';
				}
			}

		}
		return super.getConversion(type, context, style);
	}

	private static final Pattern validNumber = Pattern.compile("-?(0|([1-9][0-9]*))(\\.[0-9]+)?((e|E)(-|\\+)?[0-9]+)?");
	private static final Pattern validString = Pattern.compile("\"([^\\\\\"\\x00-\\x1f]|(\\\\(\"|\\\\|/|b|f|n|r|t|u([0-9a-fA-F]{4}))))*\"");

	@Override
	protected String escapeValue(String result)
	{
		if (result.equals("null") || result.equals("true") || result.equals("false"))
			return result;
		if (validNumber.matcher(result).matches())
			return result;
		if (validString.matcher(result).matches())
			return result;

		StringBuilder sb = new StringBuilder("\"");
		if (result.startsWith("\"") && result.endsWith("\""))
		{
			escapeString(sb, result.substring(1, result.length()-1));
		}
		else
		{
			escapeString(sb, result);
		}

		sb.append("\"");
		return sb.toString();
	}

}
