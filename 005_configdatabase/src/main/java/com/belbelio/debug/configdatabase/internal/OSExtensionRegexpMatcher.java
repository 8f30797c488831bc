package com.belbelio.debug.configdatabase.internal;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Pattern;

/**
 * Implementation of {@link IOSExtensionMatcher} using regular expressions.
 */
public class OSExtensionRegexpMatcher implements IOSExtensionMatcher
{
    /**
     * A null pattern is a wildcard for that category.
     */
    private final Pattern platform;
    private final Pattern       core;
    private final Pattern       arch;

    public OSExtensionRegexpMatcher(String platform, String core, String arch)
    {
        // Patterns are compiled here, so a bad expression throws PatternSyntaxException from the
        // constructor instead of at match time.
        this.platform = platform == null ? null : Pattern.compile(platform);
        this.core = core == null ? null : Pattern.compile(core);
        this.arch = arch == null ? null : Pattern.compile(arch);
    }

    @Override
    public boolean match(@NonNull String platform, @NonNull String core,
            @NonNull String arch)
    {
        // All three categories must match. Each pattern must cover the whole candidate: "Cortex"
        // does not match "Cortex-A9", but "Cortex.*" does.
        if (match(this.platform, platform) && match(this.core, core)
                && match(this.arch, arch))
        {
            return true;
        }

        return false;
    }

    /**
     * Matches a categorized part of the identity against the corresponding
     * pattern.
     * 
     * @param pattern
     *            pattern for the category, or {@code null} for any value.
     * @param candidate
     *            category value.
     * @return {@code true} if the candidate matches or if {@code pattern} is
     *         {@code null}, {@code false} otherwise.
     */
    private boolean match(Pattern pattern, String candidate)
    {
        if (pattern == null)
        {
            // Wildcard group, always matches.
            return true;
        }

        // A null candidate fails any non-wildcard pattern, despite the NonNull annotations on
        // match.
        if (candidate == null)
        {
            return false;
        }

        return pattern.matcher(candidate).matches();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the pattern source strings because Pattern does not override equals or hashCode.
        // This keeps it consistent with equals, which compares the same strings.
        result = prime * result + ((arch == null) ? 0 : arch.pattern().hashCode());
        result = prime * result + ((core == null) ? 0 : core.pattern().hashCode());
        result = prime * result
                + ((platform == null) ? 0 : platform.pattern().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OSExtensionRegexpMatcher other = (OSExtensionRegexpMatcher) obj;
        if (eqPattern(arch, other.arch) && eqPattern(core, other.core) && eqPattern(platform, other.platform))
        {
            return true;
        }
        return false;
    }

    private boolean eqPattern(Pattern x, Pattern y)
    {
        if (x == null)
        {
            return (y == null);
        }
        
        if (y == null)
        {
            return false;
        }
        
        return x.pattern().equals(y.pattern());
    }
}
