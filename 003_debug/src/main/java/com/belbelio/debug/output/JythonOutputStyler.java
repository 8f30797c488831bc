/*
 * Formats debugger values as text, with C-style char escapes, hex pointer prefixes and optional
 * symbol suffixes. A style configuration drives it through options such as "/x" or "/a": getStyle
 * takes the first one it recognises, and getConversion, manipulateType and getSuffix each read it
 * again. Strings are shown as bytes cut off at the first zero byte, and an escape setting looked
 * up per execution context decides whether non-printable bytes are escaped.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.math.Sets;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.HexNumberHelper;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JythonOutputStyler extends AbstractOutputValueStyler
{
	/**
	 * The same eight option strings that getStyle recognises.
	 */
	public static final Set<String> styleOptions = Sets.makeSet(new String[]{"/x", "/d", "/t", "/u", "/o", "/a", "/c", "/f"});

	public JythonOutputStyler()
	{
		super();
	}

	public JythonOutputStyler(OutputStylerConfiguration configuration)
	{
		super();
		setStyle(configuration);
	}

	@Override
	protected boolean stripTrailingDecimalPlace(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		return true;
	}

	@Override
	protected Integer getWidth(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		return null;
	}

	@Override
	protected Integer getPrecision(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		// The precision comes from the symbol size: 32 gives 8 digits, 64 gives 16, and any other
		// size gives 6.
		int size = (int) SymbolUtil.getSymbolSize(type, context);
		int precision;
		switch (size)
		{
			case 32:
				precision = 8;
				break;
			case 64:
				precision = 16;
				break;
			default:
				precision = 6;

		}
		return precision;
	}

	@Override
	protected String getPrefix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style, char conv) throws DebugException
	{
		// Address types with conversion 's' get a bare "0x". Otherwise the C type text from
		// CTypeFormatter goes in parentheses, followed by "0x" unless the conversion is 'd'.
		// Non-address values get "0x" for hex, "0" for octal and no prefix for anything else.
		if (isAddress(type, context))
		{
			if (conv == 's')
				return "0x";
			CTypeFormatter formatter = new CTypeFormatter();
			String ts = formatter.formatVariableType(type, "", context);
			if ('d' == conv)
				return "(" + ts + ") ";
			return "(" + ts + ") 0x";
		}
		switch (conv)
		{
			case 'x':
			case 'X':
				return "0x";
			case 'o':
				return "0";
		}
		return null;
	}

	@Override
	protected String getSuffix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style, PrintFFormat format) throws DebugException
	{
		Character c = getStyle(style);

		// A suffix appears only with the "/a" style.
		if (c == null || c.charValue() != 'a')
			return null;

		IAddress addr = getAddress(context);
		ISymbolFilter filter = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.CODE_OBJECT, SymbolKinds.FUNCTION});
		// Only code objects and functions are searched, and only the first hit is used. If the
		// address falls outside that symbol's range, no suffix is added.
		List<IAddressRangeSymbol> symbols = context.getSymbolTable().findNearestSymbolsByAddress(addr, filter);
		if (symbols.isEmpty())
		{
			return null;
		}
		ISymbol symbol = symbols.get(0);
		if (!SymbolUtil.inRange(addr, symbol))
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" <");
		sb.append(symbol.getName());
		IAddress symbolAddr = SymbolUtil.getAddress(symbol, context);
		// For example, if offsetFrom reports 16 from the start of main, the suffix is "
		// <main+16>". A zero offset leaves out the "+" part.
		long offset = addr.offsetFrom(symbolAddr);
		if (offset != 0)
		{
			sb.append("+");
			sb.append(offset + "");
		}
		sb.append(">");
		return sb.toString();
	}

	/**
	 * Maps character codes to their C escape sequences. formatChar and formatString use it before
	 * their printable and octal fallbacks.
	 */
	private static final Map<Integer, String> escapes = new HashMap<Integer, String>();
	static
	{
		escapes.put(0, "\\0");
		escapes.put(7, "\\a");
		escapes.put(8, "\\b");
		escapes.put(9, "\\t");
		escapes.put(10, "\\n");
		escapes.put(11, "\\v");
		escapes.put(12, "\\f");
		escapes.put(13, "\\r");
		escapes.put(34, "\\\"");
		escapes.put(39, "\\'");
		escapes.put(92, "\\\\");
	}

	@Override
	protected String formatChar(short val, OutputStylerConfiguration style)
	{
		// The code is printed first, then the character in quotes. For example, 10 gives "10 '\n'"
		// and 65 gives "65 'A'". Any other code is printed in octal, taken from its low byte: for
		// 200, %o treats the negative byte as unsigned and gives "200 '\310'".
		if (escapes.containsKey((int) val))
			return String.format("%d '%s'", val, escapes.get((int) val));
		if (val >= 32 && val <= 126)
			return String.format("%d '%c'", val, val);
		return String.format("%d '\\%o'", val, (byte) (0xff & val));
	}

	@Override
	public String formatString(byte[] data, ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		StringBuilder sb = new StringBuilder();
		String pointAddr = "";
		boolean escape = escape(context);

		// A non-array value is shown with its hex address before the text. ensureTopBitIsZero runs
		// before the BigInteger byte-array constructor, which reads the bytes as big-endian two's
		// complement.
		if (type.getKind() != SymbolKinds.ARRAY_TYPE)
		{
			long addr = new BigInteger(ByteManipulator.ensureTopBitIsZero(value)).longValue();

			pointAddr = String.format("%X ", addr);
			sb.append(pointAddr);
		}

		if (data != null)
		{
			sb.append("\"");
			for (byte c : data)
			{
				// The text stops at the first zero byte, so a buffer with no zero is printed to
				// its end.
				if (c == 0)
					break;
				if (escape)
				{
					if (escapes.containsKey((int) c))
					{
						sb.append(escapes.get((int) c));
					}
					else if (c >= 32 && c <= 126)
					{
						sb.append(String.format("%c", c));
					}
					else
						sb.append(String.format("\\%o", c));
				}
				else
				{
					// Without escaping, each byte is masked to 0 to 255 and printed as the char
					// with that code.
					sb.append(String.format("%c", 0xff & c));
				}
			}
			sb.append("\"");
		}
		else
		{
			// Recomputed here because arrays skip the address step above. The message gets the
			// address as hex.
			long addr = new BigInteger(ByteManipulator.ensureTopBitIsZero(value)).longValue();
			sb.append('<');
			sb.append(Messages.COULD_NOT_READ_MEMORY.getLocalisedValue(HexNumberHelper.longToHexString(addr)));
			sb.append('>');
		}

		return sb.toString();
	}

	private boolean escape(ISymbolContext context)
	{
		try
		{
			// If the setting lookup fails with a SettingsException or DebugException, strings are
			// not escaped.
			return context.getConnection().getSettingsRegistry().findSetting(EscapeStringsSetting.KEY).getValue(context.getExecutionContext());
		}
		catch (SettingsException exc)
		{
			return false;
		}
		catch (DebugException e)
		{
			return false;
		}
	}

	private Character getStyle(OutputStylerConfiguration style)
	{
		// Options are tested in iteration order and the first recognised one wins, so later
		// options are ignored. "/x" comes back as 'X'.
		if (style == null || style.isDefault())
			return null;
		for (String option : style.getOptions())
		{
			if (option.equals("/t"))
				return 't';
			else if (option.equals("/x"))
				return 'X';
			else if (option.equals("/a"))
				return 'a';
			else if (option.equals("/o"))
				return 'o';
			else if (option.equals("/d"))
				return 'd';
			else if (option.equals("/u"))
				return 'u';
			else if (option.equals("/c"))
				return 'c';
			else if (option.equals("/f"))
				return 'f';
		}
		return null;
	}

	@Override
	public char getConversion(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		char c;
		// Enumerations and string literals ignore the style. Without a style, the superclass
		// conversion is used, with 'G' lowered to 'g'.
		if (type.getKind() == SymbolKinds.ENUMERATION_TYPE)
			return 'd';

		if (type.getProperties().isStringLiteral())
			return 's';

		Character styleChar = getStyle(style);
		if (styleChar != null)
		{
			switch (styleChar.charValue())
			{
				case 't':
					return 'b';
				case 'x':
				case 'a':
				case 'X':
					return 'X';
				case 'd':
				case 'u':
					return isFloat(type, context) ? 'g' : 'd';
				case 'o':
					return 'o';
				case 'f':
					return 'g';
				case 'c':
					return 'c';
			}
		}
		c = super.getConversion(type, context, style);
		if (c == 'G')
			c = 'g';
		return c;
	}

	@Override
	protected ITypeSymbol manipulateType(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
	{
		String typeName;
		Character styleChar = getStyle(style);
		if (styleChar == null)
			return type;
		// "/f" reinterprets a non-float as the float type of the same size: 16 becomes __fp16, 32
		// float and 64 double. Other sizes keep the type.
		if (styleChar == 'f')
		{
			if (!isFloat(type, context))
			{
				switch ((int) SymbolUtil.getSymbolSize(type, context))
				{
					case 16:
						typeName = "__fp16";
						break;
					case 32:
						typeName = "float";
						break;
					case 64:
						typeName = "double";
						break;
					default:
						return type;
				}
				return SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), typeName);
			}
		}
		else if (styleChar == 'u')
		{
			// "/u" turns signed char into unsigned char and signed into unsigned, and leaves other
			// encodings as they are. A type that is not a base type gets a null encoding.
			Encoding encoding = null;
			if (type.isBaseTypeSymbol())
				encoding = type.asBaseTypeSymbol().getEncoding();
			if (encoding == Encoding.SIGNED_CHAR)
				encoding = Encoding.UNSIGNED_CHAR;
			if (encoding == Encoding.SIGNED)
				encoding = Encoding.UNSIGNED;
			// The encoding is set on the type that copyType returns, not on the type passed in.
			type = SymbolUtil.copyType(context.getSymbolTable().getSymbolFactory(), type);
			type.getProperties().setEncoding(encoding);
			return type;
		}

		return type;
	}
}
