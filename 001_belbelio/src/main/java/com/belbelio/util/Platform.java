package com.belbelio.util;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the host that the program runs on.
 */
public final class Platform
{
    /** The host operating system's name. */
    public static final String OS = System.getProperty("os.name");

    /** The line separator. */
    public static final String LS = System.lineSeparator();

    /** The separator between the entries of a path list, ':' or ';'. */
    public static final String PS = File.pathSeparator;

    private static final String OS_LOWER = OS.toLowerCase(Locale.ROOT);

    private Platform()
    {
    }

    public static boolean isWindows()
    {
        return OS_LOWER.startsWith("windows");
    }

    public static boolean isLinux()
    {
        return OS_LOWER.startsWith("linux");
    }

    public static boolean isMac()
    {
        return OS_LOWER.startsWith("mac");
    }
}
