package com.belbelio.util;

/**
 * String helpers.
 */
public final class Strings
{
    private Strings()
    {
    }

    /**
     * @return the items' texts joined by the separator; a null array gives an empty text and a
     *         null item gives "null"
     */
    public static String stringify(final Object[] items, final String separator)
    {
        final StringBuilder builder = new StringBuilder();
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (i > 0)
                {
                    builder.append(separator);
                }
                builder.append(items[i]);
            }
        }
        return builder.toString();
    }

    /** @return the text repeated count times */
    public static String repeat(final String text, final int count)
    {
        return text.repeat(count);
    }

    /**
     * @return the text with its C escape sequences expanded as {@link UnEscaper} does; an
     *         incomplete sequence at the end is kept as it is
     */
    public static String expandEscapes(final String text)
    {
        final StringBuilder builder = new StringBuilder(text.length());
        final int end = UnEscaper.unEscape(text, builder);
        return builder.append(text, end, text.length()).toString();
    }
}
