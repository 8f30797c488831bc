package com.belbelio.debug.configdatabase;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.RemoteDBHelper;
import com.belbelio.math.Sets;
import com.belbelio.util.HostInfo;

import java.io.File;
import java.net.URL;
import java.util.Set;

public class ConfigDBHelper
{

    // Well-known folders present in a Platform DB root.
    static final Set<String> POSSIBLE_DB_FOLDERS = Sets.asSet(new String[] { "Boards", "Cores", "SoCs", "Flash", "OS" });

    /**
     * Accepts a remote URL or a local path; null or empty fails first. A URL is checked only for a
     * supported protocol, never for content, while a local path must pass the folder check below.
     */
    public static void checkDBRoot(String location) throws ConfigDatabaseException
    {
        if (location == null || location.isEmpty())
        {
            throw new ConfigDatabaseException(Messages.EMPTY_DB_ROOT);
        }
        URL url = RemoteDBHelper.getRemoteURL(location);
        if (url != null)
        {
            if (!RemoteDBHelper.isValidRemoteDBPath(url))
            {
                throw new ConfigDatabaseException(Messages.UNSUPPORTED_URL_PROTOCOL);
            }
        }
        else
        {
            checkDBRoot(new File(location));
        }
    }

    /**
     * Checks whether the given path is a valid database root. A valid DB root can't be a file. Additionally
     * at least one of well known directories must be present
     */
    public static void checkDBRoot(File location) throws ConfigDatabaseException
    {
        if (!location.exists() || !location.isDirectory() || !location.canRead())
        {
            throw new ConfigDatabaseException(Messages.ILLEGAL_ROOT_PATH.format(location));
        }
        boolean isRootValid = false;
        // One readable child directory named like a well-known folder is enough; a root holding
        // only files, or only other folder names, is rejected.
        for (File child : location.listFiles())
        {
            if (child.isDirectory() && child.canRead() && POSSIBLE_DB_FOLDERS.contains(child.getName()))
            {
                isRootValid = true;
                break;
            }
        }
        if (!isRootValid)
        {
            throw new ConfigDatabaseException(Messages.INVALID_ROOT_PATH.format(location));
        }
    }

    /**
     * Return the path to position where the compiled configdb is saved.
     * @return The path to position where the compiled configdb is saved.
     */
    public static File getCompiledDBPath()
    {
        // Only builds the path; nothing is created on disk.
        File writeableConfigDbRoot;
        File writeableConfigDbPath;

        // Windows gives %APPDATA%\ARM\DS-5\configdb, or user.home\ARM\DS-5\configdb when APPDATA
        // is unset; other hosts give ~/.ds-5/configdb.
        if (HostInfo.isWindows())
        {
            String appDataPath = System.getenv("APPDATA");

            if (appDataPath == null)
            {
                writeableConfigDbRoot = new File(System.getProperty("user.home"));
            }
            else
            {
                writeableConfigDbRoot = new File(appDataPath);
            }
            writeableConfigDbPath = new File(new File(writeableConfigDbRoot, "ARM"), "DS-5");
        }
        else
        {
            writeableConfigDbPath = new File(System.getProperty("user.home"), ".ds-5");
        }
        writeableConfigDbPath = new File(writeableConfigDbPath, "configdb");
        return writeableConfigDbPath;
    }

}
