package com.belbelio.util;

import java.util.Locale;

/**
 * Formats numbers as "0x"-prefixed upper-case hexadecimal and parses address texts. Values are
 * shown unsigned: -1 as an int is 0xFFFFFFFF.
 */
public final class HexNumberHelper
{
    private HexNumberHelper()
    {
    }

    /**
     * @return the value with the least hex digits that hold it, for example 0x1F
     */
    public static String longToHexString(final long value)
    {
        return longToHexString(value, 1);
    }

    /**
     * @param minDigits the least number of digits; shorter values are padded with leading zeroes
     * @return the value in hex, for example 0x0000001F for 31 and 8 digits
     */
    public static String longToHexString(final long value, final int minDigits)
    {
        final String digits = Long.toHexString(value).toUpperCase(Locale.ROOT);
        final StringBuilder builder = new StringBuilder("0x");
        for (int i = digits.length(); i < minDigits; i++)
        {
            builder.append('0');
        }
        return builder.append(digits).toString();
    }

    /** @return the byte as two hex digits, for example 0xFF for -1 */
    public static String toHexString(final byte value)
    {
        return longToHexString(value & 0xFFL, 2);
    }

    /** @return the short as four hex digits */
    public static String toHexString(final short value)
    {
        return longToHexString(value & 0xFFFFL, 4);
    }

    /** @return the int as eight hex digits */
    public static String toHexString(final int value)
    {
        return longToHexString(value & 0xFFFFFFFFL, 8);
    }

    /** @return the long as sixteen hex digits */
    public static String toHexString(final long value)
    {
        return longToHexString(value, 16);
    }

    /**
     * Parses an address or number: hexadecimal with a "0x" prefix, decimal otherwise. Values up to
     * 2^64-1 are accepted; those above 2^63-1 come back negative.
     *
     * @throws NumberFormatException if the text is not such a number
     */
    public static long parseAddressToLong(final String text)
    {
        final String trimmed = text.trim();
        if (trimmed.startsWith("0x") || trimmed.startsWith("0X"))
        {
            return Long.parseUnsignedLong(trimmed.substring(2), 16);
        }
        return Long.parseUnsignedLong(trimmed);
    }

    /**
     * As {@link #parseAddressToLong(String)}, for values of up to 32 bits; 0xFFFFFFFF gives -1.
     *
     * @throws NumberFormatException if the text is not a number or needs more than 32 bits
     */
    public static int parseAddressToInt(final String text)
    {
        final long value = parseAddressToLong(text);
        if (value < 0 || value > 0xFFFFFFFFL)
        {
            throw new NumberFormatException(text);
        }
        return (int) value;
    }
}
