package com.belbelio.util;

import java.util.Locale;

/**
 * Units of measure.
 */
public final class Units
{
    private Units()
    {
    }

    /**
     * Binary multiples of a byte: 1 KB is 1024 bytes.
     */
    public enum ByteUnit
    {
        B(1L), KB(1L << 10), MB(1L << 20), GB(1L << 30), TB(1L << 40);

        private final long bytes;

        private ByteUnit(final long bytes)
        {
            this.bytes = bytes;
        }

        /** @return the number of bytes in count of this unit */
        public long toBase(final long count)
        {
            return count * bytes;
        }

        /**
         * Reads a size such as "4096", "512k", "64M", "4g" or "2GB": a whole number with an
         * optional unit letter (k, m, g, t, in either case) that may be followed by "b".
         *
         * @return the size in bytes
         * @throws IllegalArgumentException if the text is not such a size
         */
        public static long convertStringToBase(final String text)
        {
            String number = text.trim().toUpperCase(Locale.ROOT);
            if (number.endsWith("B"))
            {
                number = number.substring(0, number.length() - 1);
            }
            ByteUnit unit = B;
            for (final ByteUnit candidate : values())
            {
                if (candidate != B && number.endsWith(candidate.name().substring(0, 1)))
                {
                    unit = candidate;
                    number = number.substring(0, number.length() - 1);
                }
            }
            return unit.toBase(Long.parseLong(number.trim()));
        }
    }
}
