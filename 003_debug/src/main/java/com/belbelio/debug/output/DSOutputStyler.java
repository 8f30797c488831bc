/*
 * Formats debugger values in the DS-5 style driven by slash options such as /x and /t. getStyle
 * turns the first recognised option into a style letter, getConversion maps that letter to a
 * printf conversion, and manipulateType may swap the type for a float or unsigned one. getPrefix
 * and getSuffix wrap the number with a pointer cast, a radix prefix or a nearest-symbol
 * annotation. Characters and C strings use C escapes, and string escaping follows the
 * EscapeStringsSetting read from the connection's settings registry.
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

public class DSOutputStyler extends AbstractOutputValueStyler
{
    /**
     * Recognised option spellings; getStyle matches them exactly, so case matters.
     */
    public static final Set<String> styleOptions =
        Sets.makeSet("/x", "/d", "/t", "/u", "/o", "/a", "/c", "/f");

    /**
     * C escape text keyed by character code, shared by formatChar and formatString; it covers NUL,
     * the named control escapes, both quote characters and backslash.
     */
    private static final Map<Integer, String> escapes;

    static
    {
        escapes = new HashMap<Integer, String>();
        escapes.put(Integer.valueOf(0), "\\0");
        escapes.put(Integer.valueOf(7), "\\a");
        escapes.put(Integer.valueOf(8), "\\b");
        escapes.put(Integer.valueOf(9), "\\t");
        escapes.put(Integer.valueOf(10), "\\n");
        escapes.put(Integer.valueOf(11), "\\v");
        escapes.put(Integer.valueOf(12), "\\f");
        escapes.put(Integer.valueOf(13), "\\r");
        escapes.put(Integer.valueOf(34), "\\\"");
        escapes.put(Integer.valueOf(39), "\\'");
        escapes.put(Integer.valueOf(92), "\\\\");
    }

    public DSOutputStyler()
    {
        super();
    }

    /**
     * Constructs an output styler and initialises it along with a specified style.
     *
     * @param style
     * 		  An OutputVariableStyle which specifies the desired style. This OutputStyler will be
     *        initialised using this style
     */
    public DSOutputStyler(OutputStylerConfiguration style)
    {
        this();
        setStyle(style);
    }

    @Override
    protected boolean stripTrailingDecimalPlace(ITypeSymbol type, ISymbolContext context,
                                                OutputStylerConfiguration style) throws DebugException
    {
        // Trailing decimal places are stripped for every type and option in this style.
        return true;
    }

    @Override
    protected Integer getWidth(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
        throws DebugException
    {
        // No field width is imposed in this style, addresses included.
        return null;
    }

    /**
     * Chooses the precision from the size of the symbol.
     */
    @Override
    protected Integer getPrecision(ITypeSymbol type, ISymbolContext context,
                                   OutputStylerConfiguration style) throws DebugException
    {
        int precision = 0;
        int size = (int)SymbolUtil.getSymbolSize(type, context);
        // Precision follows the symbol size: 32 gives 8, 64 gives 16, and any other size, such as
        // 16, gives 6.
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
    protected String getPrefix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style, char conv)
        throws DebugException
    {
        // For address types, string conversion gets only 0x, decimal gets the CTypeFormatter type
        // text in parentheses with no 0x, and every other conversion gets that cast followed by
        // 0x.
        if (isAddress(type, context))
        {
            if (conv == 's')
            {
                return "0x";
            }

            // Output the pointer's type inline.
            CTypeFormatter formatter = new CTypeFormatter();
            String ts = formatter.formatVariableType(type, "", context);
            if ('d' == conv)
            {
                return "(" + ts + ") ";
            }

            return "(" + ts + ") 0x";
        }

        // For other values, hex in either case gets 0x, octal gets a leading 0 as in C, and the
        // rest get no prefix.
        switch (conv)
        {
            case 'X':
            case 'x':
                return "0x";
            case 'o':
                return "0";
            default:
                return null;
        }
    }

    @Override
    protected String getSuffix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style,
                               PrintFFormat format) throws DebugException
    {
        // Only the /a option adds a suffix, naming the nearest code object or function that
        // contains the address.
        if (getStyle(style) != null && getStyle(style).charValue() == 'a')
        {
            IAddress addr = getAddress(context);
            ISymbolFilter filter = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.CODE_OBJECT, SymbolKinds.FUNCTION});
            List<IAddressRangeSymbol> symbols = context.getSymbolTable().findNearestSymbolsByAddress(addr, filter);

            if (symbols.isEmpty())
            {
                return null;
            }

            // Only the first symbol in the returned list is considered.
            ISymbol symbol = symbols.get(0);

            // A nearest symbol whose range does not include the address produces no annotation.
            if (!SymbolUtil.inRange(addr, symbol))
            {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(" <");
            sb.append(symbol.getName());

            IAddress symbolAddr = SymbolUtil.getAddress(symbol, context);
            // The offset is printed in decimal and left out when zero; if offsetFrom reports 16
            // for symbol main, the suffix is " <main+16>", and for 0 it is " <main>".
            long offset = addr.offsetFrom(symbolAddr);
            if (offset != 0)
            {
                sb.append("+");
                sb.append(offset + "");
            }
            sb.append(">");
            return sb.toString();
        }

        return null;
    }

    @Override
    protected String formatChar(short c, OutputStylerConfiguration style)
    {
        // The code always comes first and the quoted character second: 10 gives "10 '\n'" and 65
        // gives "65 'A'".
        if (escapes.containsKey(Integer.valueOf(c)))
        {
            return String.format("%d '%s'", Short.valueOf(c),
                                 escapes.get(Integer.valueOf(c)));
        }
        else if (c >= 32 && c <= 126)
        {
            return String.format("%d '%c'", Short.valueOf(c), Short.valueOf(c));
        }
        else
        {
            // Other codes show the low byte in octal; 200 gives "200 '\310'".
            return String.format("%d '\\%o'", Short.valueOf(c), Byte.valueOf((byte)(c & 0xff)));
        }
    }

    @Override
    public String formatString(byte[] data, ITypeSymbol type, ISymbolContext context,
                               OutputStylerConfiguration style) throws DebugException
    {
        StringBuilder sb = new StringBuilder();
        String pointAddr = "";
        // The escape setting is read once per call, before the loop.
        boolean escape = escape(context);

        // For anything but an array the styler's value bytes hold the pointer, so its address is
        // printed first in hex followed by a space, e.g. "8000 " for 0x8000.
        if (type.getKind() != SymbolKinds.ARRAY_TYPE)
        {
            long addr = new BigInteger(ByteManipulator.ensureTopBitIsZero(value)).longValue();
            pointAddr = String.format("%X ", Long.valueOf(addr));
            sb.append(pointAddr);
        }

        if (data != null)
        {
            sb.append("\"");

            // The label lets the NUL case leave the for loop, not just the switch, so output stops
            // at the first zero byte and later bytes are never shown.
            out:
            for (byte c: data)
            {
                switch (c)
                {
                    case 0x00:
                        break out;
                    default:
                        if (escape)
                        {
                            // Bytes are signed, so codes 128 and above arrive negative, miss both
                            // the escape map and the printable range, and fall to octal of the
                            // unsigned byte; 0xE9 prints as \351.
                            if (escapes.containsKey(Integer.valueOf(c)))
                            {
                                // Special character escapes.
                                sb.append(escapes.get(Integer.valueOf(c)));
                            }
                            else if (c >= 32 && c <= 126)
                            {
                                // Displayable character.
                                sb.append(String.format("%c", Integer.valueOf(c & 0xff)));
                            }
                            else
                            {
                                // Non-displayable octal.
                                sb.append(String.format("\\%o", Integer.valueOf(c & 0xff)));
                            }
                        }
                        else
                        {
                            // So long as it's not \0 we'll display it.
                            sb.append(String.format("%c", Integer.valueOf(c & 0xff)));
                        }
                }
            }

            sb.append("\"");
        }
        else
        {
            // Null data means the string memory could not be read, so the address goes into the
            // localised COULD_NOT_READ_MEMORY message inside angle brackets.
            long addr = new BigInteger(ByteManipulator.ensureTopBitIsZero(value)).longValue();
            sb.append('<');
            sb.append(Messages.COULD_NOT_READ_MEMORY.getLocalisedValue(HexNumberHelper.longToHexString(addr)));
            sb.append('>');
        }

        return sb.toString();
    }

    /**
     * Determines value of "String escape on"
     */
    private boolean escape(ISymbolContext context)
    {
        // A SettingsException or DebugException from the lookup counts as escaping off, so
        // formatString still produces output.
        try
        {
            return context.getConnection().getSettingsRegistry()
                                                 .findSetting(EscapeStringsSetting.KEY)
.
                getValue(context.getExecutionContext());
        }
        catch (SettingsException e)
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
        if (style == null || style.isDefault())
        {
            return null;
        }

        // The first option that matches an exact spelling decides; unknown options are skipped,
        // and null is returned if none match, as for a null or default style.
        for (String option : style.getOptions())
        {
            if (option.equals("/t"))
            {
                return 't';
            }
            else if (option.equals("/x"))
            {
                return 'X';
            }
            else if (option.equals("/a"))
            {
                return 'a';
            }
            else if (option.equals("/o"))
            {
                return 'o';
            }
            else if (option.equals("/d"))
            {
                return 'd';
            }
            else if (option.equals("/u"))
            {
                return 'u';
            }
            else if (option.equals("/c"))
            {
                return 'c';
            }
            else if (option.equals("/f"))
            {
                return 'f';
            }
        }

        return null;
    }

    @Override
    public char getConversion(ITypeSymbol type, ISymbolContext context,
                              OutputStylerConfiguration style) throws DebugException
    {
        char c;

        if (type.getKind() == SymbolKinds.ENUMERATION_TYPE)
        {
            c = 'd';
        }
        else if (type.getProperties().isStringLiteral())
        {
            c = 's';
        }
        else
        {
            Character s = getStyle(style);

            if (s != null)
            {
                // /x and /a print hex, /t binary, /o octal and /c a character; /d and /u print
                // decimal for integers and g for floats, and /f always uses g.
                switch (s.charValue())
                {
                    case 'X':
                    case 'x':
                    case 'a':
                        return 'X';
                    case 't':
                        return 'b';
                    case 'o':
                        return 'o';
                    case 'c':
                        return 'c';
                    case 'd':
                    case 'u':
                        return isFloat(type, context) ? 'g' : 'd';
                    case 'f':
                        return 'g';
                }
            }

            c = super.getConversion(type, context, style);

            // The base styler's upper-case G is lowered to g, so exponents and special values
            // print in lower case.
            if (c == 'G')
            {
                c = 'g';
            }
        }

        return c;
    }

    @Override
    protected ITypeSymbol manipulateType(ITypeSymbol type, ISymbolContext context,
                                         OutputStylerConfiguration style) throws DebugException
    {
        Character s = getStyle(style);

        if (s == null)
        {
            return type;
        }

        // /f swaps an integer type for the float type of the same size, 16 to __fp16, 32 to float
        // and 64 to double; float types and other sizes keep their type.
        if (s.charValue() == 'f')
        {
            if (isFloat(type, context))
            {
                return type;
            }
            else
            {
                String typeName;
                switch ((int)SymbolUtil.getSymbolSize(type, context))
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
                // The replacement type is looked up by name in the context's symbol table.
                return SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), typeName);
            }
        }
        else if (s.charValue() == 'u')
        {
            // /u turns signed and signed-char encodings into their unsigned forms; other encodings
            // stay as they are, and types that are not base types leave e null, which is what gets
            // set.
            Encoding e = null;
            if (type.isBaseTypeSymbol())
            {
                e = type.asBaseTypeSymbol().getEncoding();
            }
            if (e == Encoding.SIGNED_CHAR)
            {
                e = Encoding.UNSIGNED_CHAR;
            }
            if (e == Encoding.SIGNED)
            {
                e = Encoding.UNSIGNED;
            }

            // The encoding is set on the type returned by copyType, and that type is returned in
            // place of the argument.
            type = SymbolUtil.copyType(context.getSymbolTable().getSymbolFactory(), type);
            type.getProperties().setEncoding(e);
            return type;
        }

        return type;
    }
}
