package com.belbelio.debug.interpreter.ds;

import com.belbelio.util.Glob;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 *
 * Define the styles of wildcard processing we support: filename globbing and regular
 * expressions.
 */
public enum WildcardStyle
{
    /**
     * Use filename globbing.
     */
    GLOB("glob"), 
    /**
     * Use regular expressions.
     */
    REGEX("regex");
    
    /**
     * The lower-case word that names the style, for example "glob" for GLOB.
     */
    private final String canonicalName;
    
    private WildcardStyle(String canonicalName)
    {
        this.canonicalName = canonicalName;
    }
    
    /**
     * Compile the provided pattern in this style.
     * 
     * @param pattern The pattern to compile.
     * @return A compiled pattern.
     * 
     * @pre pattern != null
     */
    public Pattern compile(String pattern) throws PatternSyntaxException
    {
        // Glob patterns match case-insensitively. Regular expressions are compiled without flags,
        // so they stay case-sensitive.
        if (this == GLOB)
        {
            return Glob.compile(pattern, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            return Pattern.compile(pattern);
        }
    }
    
    /**
     * Get the canonical name of this style.
     */
    public String getCanonicalName()
    {
        return canonicalName;
    }
    
}
