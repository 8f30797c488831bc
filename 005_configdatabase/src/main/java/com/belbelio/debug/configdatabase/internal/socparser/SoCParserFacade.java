package com.belbelio.debug.configdatabase.internal.socparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ISoC;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the SoCs of the databases: every .xml file in a root's SoCs folder and in its vendor
 * folders.
 */
public class SoCParserFacade
{
    private static final Log LOG = LogFactory.getLog(SoCParserFacade.class);

    /**
     * A file that cannot be read is logged and left out. A SoC of a later root replaces one of the
     * same name from an earlier root.
     *
     * @return the SoCs by name; empty when there are none
     */
    public static Map<String, ISoC> readSoCsFromDatabases(List<File> roots)
    {
        Map<String, ISoC> socs = new HashMap<String, ISoC>();
        for (File root : roots)
        {
            readSoCs(new File(root, "SoCs"), socs); //$NON-NLS-1$
        }
        return socs;
    }

    private static void readSoCs(File dir, Map<String, ISoC> socs)
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                readSoCs(file, socs);
            }
            else if (file.getName().endsWith(".xml")) //$NON-NLS-1$
            {
                try
                {
                    SoCProxy soc = SoCParser.parseShallow(file);
                    socs.put(soc.getName(), soc);
                }
                catch (ConfigDatabaseException e)
                {
                    LOG.warn(e.getFormattedMessage(), e);
                }
            }
        }
    }
}
