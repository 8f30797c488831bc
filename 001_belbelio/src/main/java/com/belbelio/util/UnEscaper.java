package com.belbelio.util;

import java.io.IOException;

/**
 * Turns the C escape sequences in a text into the characters they stand for: \n, \t, \r, \b,
 * \f, \v, \a, \\, \", \', \? , octal \ooo and hexadecimal \xhh. A backslash before any other
 * character stands for that character.
 */
public final class UnEscaper
{
    private UnEscaper()
    {
    }

    /**
     * @throws IOException if the text ends in a lone backslash or a \x has no hex digits
     */
    public static String unEscape(final String text) throws IOException
    {
        final StringBuilder result = new StringBuilder(text.length());
        final int end = unEscape(text, result);
        if (end < text.length())
        {
            throw new IOException("Incomplete escape sequence at the end of: " + text);
        }
        return result.toString();
    }

    /**
     * Unescapes text into result, stopping before an escape sequence that is incomplete.
     *
     * @return the index at which it stopped: text.length() when the whole text was read
     */
    static int unEscape(final String text, final StringBuilder result)
    {
        int i = 0;
        while (i < text.length())
        {
            final char c = text.charAt(i);
            if (c != '\\')
            {
                result.append(c);
                i++;
                continue;
            }
            if (i + 1 >= text.length())
            {
                return i;
            }
            final char e = text.charAt(i + 1);
            i += 2;
            switch (e)
            {
                case 'n': result.append('\n'); break;
                case 't': result.append('\t'); break;
                case 'r': result.append('\r'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'v': result.append('\u000B'); break;
                case 'a': result.append('\u0007'); break;
                case 'x':
                {
                    final int digitsEnd = digitsEnd(text, i, 16, 2);
                    if (digitsEnd == i)
                    {
                        return i - 2;
                    }
                    result.append((char) Integer.parseInt(text.substring(i, digitsEnd), 16));
                    i = digitsEnd;
                    break;
                }
                default:
                {
                    final int digitsEnd = digitsEnd(text, i - 1, 8, 3);
                    if (digitsEnd > i - 1)
                    {
                        result.append((char) Integer.parseInt(text.substring(i - 1, digitsEnd), 8));
                        i = digitsEnd;
                    }
                    else
                    {
                        result.append(e);
                    }
                }
            }
        }
        return i;
    }

    private static int digitsEnd(final String text, final int start, final int radix, final int maxDigits)
    {
        int end = start;
        while (end < text.length() && end - start < maxDigits && Character.digit(text.charAt(end), radix) >= 0)
        {
            end++;
        }
        return end;
    }
}
