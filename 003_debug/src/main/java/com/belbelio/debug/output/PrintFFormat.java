/*
 * Parses a printf-style format string into its text before the spec, the flags, width, precision,
 * conversion and text after it. getFormatString puts those parts back together. Only the first %
 * spec is parsed, and anything after it stays in the postfix. A string with no spec is kept whole
 * as the prefix, with hasFormat false, so printing it adds no '%'.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.settings.SettingsException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintFFormat
{
	private static final String FLAGS = "-#+ 0,(";
	private static final String CONVERSIONS = "bBhHsScCdoxXeEfgGaAtT%n";

	/**
	 * Groups: 1 is flags, 2 is width digits, 3 is precision with its leading dot, and 4 is the
	 * conversion. Because the flags group is greedy, a leading zero such as in "%08x" goes to the
	 * flags and the 8 becomes the width.
	 */
	private static final Pattern PRINTF_PATTERN = Pattern.compile(
			""
			+ "\\%(["+Pattern.quote(FLAGS)+"]*)"
			+ "(\\d*)"
			+ "(\\.\\d+)?"
			+ "(["+Pattern.quote(CONVERSIONS)+"])"
		);

	/**
	 * The flags characters.
	 */
	private String flags;

	/**
	 * the width (in characters).
	 */
	private Integer width;

	/**
	 * the precision (fp digits used).
	 */
	private Integer precision;

	/**
	 * The conversion character.
	 */
	private String conversion;

	private String prefix;
	private String postfix;

	/**
	 * Flag for printf format spec.
	 */
	private boolean hasFormat;

	/**
	 * Each part is added only if set, so a parsed "%-10.3f" comes back out as "%-10.3f" with its
	 * prefix and postfix around it.
	 */
	public String getFormatString()
	{
		StringBuilder result = new StringBuilder();
		if (prefix != null)
			result.append(prefix);
		if (hasFormat)
			result.append("%");
		if (flags != null)
			result.append(flags);
		if (width != null)
			result.append(width);
		if (precision != null)
		{
			result.append(".");
			result.append(precision);
		}
		if (conversion != null)
			result.append(conversion);
		if (postfix != null)
			result.append(postfix);
		return result.toString();
	}

	@Override
	public String toString()
	{
		return getFormatString();
	}

	public String getFlags()
	{
		return flags;
	}

	public void setFlags(String flags)
	{
		this.flags = flags;
	}

	public Integer getWidth()
	{
		return width;
	}

	public void setWidth(Integer width)
	{
		this.width = width;
	}

	public Integer getPrecision()
	{
		return precision;
	}

	public void setPrecision(Integer precision)
	{
		this.precision = precision;
	}

	public String getConversion()
	{
		return conversion;
	}

	public void setConversion(String conversion)
	{
		this.conversion = conversion;
	}

	public static PrintFFormat parseFormatString(String formatstr) throws SettingsException
	{
		PrintFFormat result = new PrintFFormat();
		Matcher m = PRINTF_PATTERN.matcher(formatstr);
		if (m.find())
		{
			result.setHasFormat(true);
			// For example, "val=%5d;" gives the prefix "val=", width 5, conversion "d" and the
			// postfix ";".
			if (m.start() > 0)
				result.setPrefix(formatstr.substring(0, m.start()));
			if (m.end() < formatstr.length())
				result.setPostfix(formatstr.substring(m.end()));
			for (int index = 0; index < m.groupCount(); ++index)
			{
				// Each non-empty group is sorted by its content rather than by its index. Flags
				// are checked first, then integers as width, then a leading dot as precision, then
				// a conversion character. Empty groups, such as a missing width, leave that field
				// null.
				String value = m.group(index + 1);
				if (value != null && value.length() > 0)
					if (isFlags(value))
						result.setFlags(value);
					else if (isInteger(value))
						result.setWidth(Integer.parseInt(value));
					else if (value.startsWith("."))
						result.setPrecision(Integer.parseInt(value.substring(1)));
					else if (CONVERSIONS.contains(value))
						result.setConversion(value);
			}
		}
		else
		{
			result.setHasFormat(false);
			result.setPrefix(formatstr);
		}
		return result;
	}

	public void setHasFormat(boolean value)
	{
		hasFormat = value;
	}

	private static boolean isFlags(String value)
	{
		for (int i = 0; i < value.length(); ++i)
		{
			char v = value.charAt(0);
			if (FLAGS.indexOf(v) == -1)
				return false;
		}
		return true;
	}

	private static boolean isInteger(String value)
	{
		try
		{
			Integer.parseInt(value);
		}
		catch (NumberFormatException exc)
		{
			return false;
		}
		return true;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getPostfix()
	{
		return postfix;
	}

	public void setPostfix(String postfix)
	{
		this.postfix = postfix;
	}
}
