package com.belbelio.util;

/**
 * The kind of host operating system, as {@link Platform} tells it.
 */
public final class HostInfo
{
    private HostInfo()
    {
    }

    public static boolean isWindows()
    {
        return Platform.isWindows();
    }

    public static boolean isLinux()
    {
        return Platform.isLinux();
    }

    /** @return true on any host other than Windows */
    public static boolean isUnix()
    {
        return !Platform.isWindows();
    }
}
