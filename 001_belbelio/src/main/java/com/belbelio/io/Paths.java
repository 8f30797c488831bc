package com.belbelio.io;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path names as text, whichever host wrote them: '/' and '\' both separate components.
 */
public final class Paths
{
    /** $name or ${name}. */
    private static final Pattern VARIABLE = Pattern.compile("\\$(?:\\{(\\w+)\\}|(\\w+))");

    private Paths()
    {
    }

    /**
     * @return whether the path is absolute on a Unix or a Windows host: it starts with a separator
     *         or with a drive letter, colon and separator
     */
    public static boolean isAbsolute(String path)
    {
        return path.matches("(?s)([/\\\\]|[A-Za-z]:[/\\\\]).*");
    }

    /**
     * @return the components of the path, in order; an absolute Unix path starts with an empty
     *         component, which stands for the root
     */
    public static List<String> pathToList(String path)
    {
        return Arrays.asList(path.split("[/\\\\]"));
    }

    /**
     * {@link #expandFilename(String, Map)} with no variables of its own.
     */
    public static File expandFilename(String path)
    {
        return expandFilename(path, null);
    }

    /**
     * Expands a leading "~" (alone or before a separator) to the user's home directory, and each
     * $name or ${name} to the value of that variable: first from customVars, then from the
     * environment. Unknown variables stay as they are.
     *
     * @param customVars values of variables by name (without the '$'), or null
     */
    public static File expandFilename(String path, Map<String, String> customVars)
    {
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~" + File.separator))
        {
            path = System.getProperty("user.home") + path.substring(1);
        }
        final Matcher m = VARIABLE.matcher(path);
        final StringBuffer result = new StringBuffer();
        while (m.find())
        {
            final String name = (m.group(1) != null) ? m.group(1) : m.group(2);
            String value = (customVars == null) ? null : customVars.get(name);
            if (value == null)
            {
                value = System.getenv(name);
            }
            m.appendReplacement(result, Matcher.quoteReplacement((value == null) ? m.group() : value));
        }
        m.appendTail(result);
        return new File(result.toString());
    }
}
