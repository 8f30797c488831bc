package com.belbelio.io;

/**
 * Path names as text.
 */
public final class FilePath
{
    private FilePath()
    {
    }

    /**
     * @return the last component of the path, after its last '/' or '\'
     */
    public static String getLeafName(String path)
    {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
