package com.belbelio.io;

import java.io.File;
import java.io.IOException;

/**
 * A temporary folder of this JVM's own, made on first use and removed at exit once empty.
 */
public final class JVMTempFolder
{
    private static File folder;

    private JVMTempFolder()
    {
    }

    public static synchronized File getJVMTempFolder() throws IOException
    {
        if (folder == null)
        {
            folder = Files.createTempDir("jvm");
            folder.deleteOnExit();
        }
        return folder;
    }
}
