/*
 * Formats debugger values in the CMM style. It picks a printf conversion character from the type
 * and the user's % options, adds 0x or 0b prefixes, and pads hex addresses to the type's digit
 * width. Characters are shown in single quotes, with backslash escapes for control codes and for
 * codes of 128 and above. The base AbstractOutputValueStyler calls these overrides; getWidth
 * depends on getConversion, and formatChar depends on findSpecialChar and its two lookup tables.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.math.Sets;
import com.belbelio.util.ByteManipulator;

import java.math.BigInteger;
import java.util.Set;

/**
 * CMMOutputStyler handles CMM-style output for the expression evaluator.
 */

public class CMMOutputStyler extends AbstractOutputValueStyler
{
    /**
     * Escape text for character codes 0 to 31, indexed directly by the code; findSpecialChar reads
     * it only for that range.
     */
    private String[] SPECIAL_CHARS_DISPLAY =
    {
        "\\0", // 0
        "\\x001", // 1
        "\\x002", // 2
        "\\x003", // 3
        "\\x004", // 4
        "\\x005", // 5
        "\\x006", // 6
        "\\a", // 7
        "\\b", // 8
        "\\t", // 9
        "\\n", // 10
        "\\v", // 11
        "\\f", // 12
        "\\r", // 13
        "\\x00e", // 14
        "\\x00f", // 15
        "\\x010", // 16
        "\\x011", // 17
        "\\x012", // 18
        "\\x013", // 19
        "\\x014", // 20
        "\\x015", // 21
        "\\x016", // 22
        "\\x017", // 23
        "\\x018", // 24
        "\\x019", // 25
        "\\x01a", // 26
        "\\x01b", // 27
        "\\x01c", // 28
        "\\x01d", // 29
        "\\x01e", // 30
        "\\x01f" // 31
    };

    /**
     * Escape text for codes 128 to 255, indexed by code minus 128 and filled once by the static
     * block below.
     */
    private static final String[] topUnicode = new String[128];

    /**
     * Left padding, indexed by how many zeros a hex string needs to reach four digits.
     */
    private static final String[] zeros = { "", "0", "00", "000" };

    static
    {
        for (int i=0; i<128; i++)
        {
            // i + 128 lies in 128..255, so the hex string always has two digits and zeros[2] pads
            // it to four; for example i = 0 gives "80" and the entry "\x0080".
            String hexVal = Integer.toHexString(i + 128);
            topUnicode[i] = "\\x" + zeros[4-hexVal.length()] + hexVal;
        }
    }

    /**
     * Option spellings this style recognises; getConversion acts on the default, binary, hex and
     * decimal spellings and passes over the others while scanning.
     */
    public static Set<String> styleOptions = Sets.makeSet("%def", "%default",
                                                          "%d", "%decimal",
                                                          "%bin", "%binary",
                                                          "%hex", "%h",
                                                          "%ascii", "%a");

    public CMMOutputStyler()
    {
        super();
    }

    /**
     * Constructs an output styler and initialises it along with a specified style.
     *
     * @param style
     * 		  An OutputVariableStyle which specifies the desired style.
     */
    public CMMOutputStyler(OutputStylerConfiguration style)
    {
        this();
        setStyle(style);
    }


    @Override
    protected String formatAddress(byte[] value)
    {
        // The bytes are read as a BigInteger, narrowed to a long and printed as upper-case hex
        // padded to at least eight digits, so 0x1234 becomes "0x00001234".
        return String.format("0x%08X", Long.valueOf(new BigInteger(ByteManipulator.ensureTopBitIsZero(value)).longValue()));
    }

    private String findSpecialChar(char c)
    {
        String result = null;

        // Codes 32 to 127 match neither branch and return null, which makes formatChar print the
        // character itself.
        if (c >= 0 && c <= 31)
        {
            result = SPECIAL_CHARS_DISPLAY[c];
        }
        else if (c >= 128)
        {
            // Only the low byte indexes the table, so code 0xE9 reads entry 105, "\x00e9".
            result = topUnicode[(c &0xff) - 128];
        }

        return result;
    }

    @Override
    protected Integer getWidth(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
    {
        char c = getConversion(type, context, style);

        // Only hex addresses get a fixed width, one digit per four units of symbol size, so a size
        // of 32 gives width 8.
        if (isAddress(type, context) && c == 'X')
        {
            return (int)SymbolUtil.getSymbolSize(type, context) / 4;
        }

        return null;
    }

    @Override
    protected String getPrefix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style, char conv)
        throws DebugException
    {
        String result = null;

        // Upper-case hex gets 0x and binary gets 0b; every other conversion, lower-case x
        // included, gets no prefix.
        switch (conv)
        {
            case 'X':
                result = "0x";
                break;
            case 'b':
                result = "0b";
                break;
            default:
                result = null;
        }

        return result;
    }

    @Override
    protected String formatChar(short value, OutputStylerConfiguration style)
    {
        char c = (char)value;

        StringBuilder sb = new StringBuilder("'");
        // Control codes and codes of 128 or more come from the escape tables; for example 10
        // yields "'\n'" while 65 yields "'A'".
        String replace = findSpecialChar(c);

        if (replace != null)
        {
            sb.append(replace);
        }
        else
        {
            sb.append(Character.valueOf(c).toString());
        }

        sb.append("'");

        return sb.toString();
    }

    @Override
    public char getConversion(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
        throws DebugException
    {
        char c;

        // Enumerations always print in decimal and string literals as strings, whatever options
        // are given.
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
            if (style != null && !style.isDefault())
            {
                // Options are scanned in order and the first recognised one decides; spellings
                // with no branch here, such as %ascii, are skipped and the scan goes on.
                for (String s : style.getOptions())
                {
                    // Lower-casing makes %HEX and %hex equivalent.
                    s = s.toLowerCase();

                    if (s.equals("%def")||s.equals("%default"))
                    {
                        // A default option stops the scan, so any later option is ignored and the
                        // base conversion is used.
                        break;
                    }
                    else if (s.equals("%bin")||s.equals("%binary"))
                    {
                        return 'b';
                    }
                    else if (s.equals("%hex")||s.equals("%h"))
                    {
                        return 'X';
                    }
                    else if (s.equals("%decimal")||s.equals("%d"))
                    {
                        // Decimal on a floating-point type uses the G float conversion, since d
                        // only accepts integers.
                        if (isFloat(type, context))
                            return 'G';
                        return 'd';
                    }
                }
            }

            c = super.getConversion(type, context, style);

            // Lower-case hex from the base styler is raised to X so that getPrefix adds 0x and
            // getWidth pads addresses.
            if (c == 'x')
            {
                c = 'X';
            }
        }

        return c;
    }
}
