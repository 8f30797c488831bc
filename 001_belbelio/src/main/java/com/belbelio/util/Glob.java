package com.belbelio.util;

import java.util.regex.Pattern;

/**
 * Shell-style wildcard patterns: '*' matches any run of characters, '?' any one character and
 * [...] one character of a set ([!...] one character not in it). Other characters match
 * themselves.
 */
public final class Glob
{
    private Glob()
    {
    }

    /**
     * @param flags {@link Pattern} flags, for example {@link Pattern#CASE_INSENSITIVE}
     * @return the pattern as a regular expression
     */
    public static Pattern compile(final String glob, final int flags)
    {
        final StringBuilder regex = new StringBuilder();
        boolean inSet = false;
        for (int i = 0; i < glob.length(); i++)
        {
            final char c = glob.charAt(i);
            if (inSet)
            {
                if (c == ']')
                {
                    inSet = false;
                }
                else if (c == '\\' || c == '[' || c == '&')
                {
                    regex.append('\\');
                }
                regex.append(c);
            }
            else if (c == '*')
            {
                regex.append(".*");
            }
            else if (c == '?')
            {
                regex.append('.');
            }
            else if (c == '[' && glob.indexOf(']', i) > 0)
            {
                inSet = true;
                regex.append('[');
                if (glob.startsWith("!", i + 1))
                {
                    regex.append('^');
                    i++;
                }
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), flags);
    }
}
