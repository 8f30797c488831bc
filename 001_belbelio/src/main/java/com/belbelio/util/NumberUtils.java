package com.belbelio.util;

import java.text.NumberFormat;

/**
 * Number formatting for reports and progress messages.
 */
public final class NumberUtils
{
    private static final String[] SIZE_SUFFIXES = { "", "K", "M", "G", "T", "P", "E" };

    private NumberUtils()
    {
    }

    /** @return the number with the default locale's grouping, for example 1,234,567 */
    public static String format(final long value)
    {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * @return the count scaled to thousands, millions and so on, with one decimal where the count
     *         is scaled: 999 gives 999, 1500 gives 1.5K, 2000000 gives 2.0M
     */
    public static String formatSize(final long value)
    {
        double scaled = value;
        int suffix = 0;
        while (Math.abs(scaled) >= 1000 && suffix < SIZE_SUFFIXES.length - 1)
        {
            scaled /= 1000;
            suffix++;
        }
        return suffix == 0 ? Long.toString(value) : String.format("%.1f%s", scaled, SIZE_SUFFIXES[suffix]);
    }

    /**
     * @return the time as hours, minutes and seconds, for example 1:02:03; hours are not folded
     *         into days
     */
    public static String formatMillisecondsNoDays(final long milliseconds)
    {
        final long seconds = milliseconds / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** @return the text with zeroes put in front to make it width characters long */
    public static String zeroPad(final String text, final int width)
    {
        final StringBuilder builder = new StringBuilder();
        for (int i = text.length(); i < width; i++)
        {
            builder.append('0');
        }
        return builder.append(text).toString();
    }

    /** @return the base 2 logarithm of the value, rounded down; 65536 gives 16 */
    public static int logBase2(final long value)
    {
        return 63 - Long.numberOfLeadingZeros(value);
    }
}
