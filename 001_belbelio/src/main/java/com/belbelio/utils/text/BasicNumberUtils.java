package com.belbelio.utils.text;

/**
 * Number parsing.
 */
public final class BasicNumberUtils
{
    private BasicNumberUtils()
    {
    }

    /**
     * Decodes an unsigned 64-bit number written as {@link Long#decode(String)} takes it: decimal,
     * hexadecimal after "0x", "0X" or "#", or octal after a leading 0. Values above 2^63-1 come
     * back negative.
     *
     * @throws NumberFormatException if the text is not such a number
     */
    public static Long decodeUnsignedLong(final String text)
    {
        final String trimmed = text.trim();
        if (trimmed.startsWith("0x") || trimmed.startsWith("0X"))
        {
            return Long.parseUnsignedLong(trimmed.substring(2), 16);
        }
        if (trimmed.startsWith("#"))
        {
            return Long.parseUnsignedLong(trimmed.substring(1), 16);
        }
        if (trimmed.startsWith("0") && trimmed.length() > 1)
        {
            return Long.parseUnsignedLong(trimmed.substring(1), 8);
        }
        return Long.parseUnsignedLong(trimmed);
    }
}
