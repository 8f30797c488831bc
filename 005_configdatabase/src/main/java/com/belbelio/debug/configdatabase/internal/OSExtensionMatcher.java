package com.belbelio.debug.configdatabase.internal;

import java.util.regex.Pattern;

/**
 * Implementation of {@link IOSExtensionMatcher} for plain values: each value must equal the
 * candidate exactly, and a null value matches anything.
 */
public class OSExtensionMatcher extends OSExtensionRegexpMatcher
{
    public OSExtensionMatcher(String platform, String core, String arch)
    {
        super(quote(platform), quote(core), quote(arch));
    }

    private static String quote(String value)
    {
        return value == null ? null : Pattern.quote(value);
    }
}
