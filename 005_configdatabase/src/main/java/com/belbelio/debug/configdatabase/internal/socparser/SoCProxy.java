package com.belbelio.debug.configdatabase.internal.socparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ISoC;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * A SoC known from the root element of its file alone. The cores and descriptions are read from
 * the whole file when they are first asked for.
 */
class SoCProxy implements ISoC
{
    private final String name;
    private final File inputFile;
    private final String taxonomyId;
    private final URL image;
    private SoC realSoc;
    private Map<String, String> descriptions;

    SoCProxy(String name, File inputFile, String taxonomyId, URL image)
    {
        this.name = name;
        this.inputFile = inputFile;
        this.taxonomyId = taxonomyId;
        this.image = image;
    }

    private SoC getRealSoc() throws ConfigDatabaseException
    {
        if (realSoc == null)
        {
            SoCTape tape = SoCParser.parseDeep(inputFile);
            descriptions = tape.getDescriptions();
            realSoc = tape.getRealSoc();
        }
        return realSoc;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Collection<SoC.SocCore> getSocCores() throws ConfigDatabaseException
    {
        return getRealSoc().getSocCores();
    }

    @Override
    public SoC.SocCore getSocCore(String socCoreID) throws ConfigDatabaseException
    {
        return getRealSoc().getSocCore(socCoreID);
    }

    @Override
    public String getTaxonomyId()
    {
        return taxonomyId;
    }

    /**
     * Falls back to the English text, and to the text without a language, when the requested
     * language has none.
     */
    @Override
    public String getDescription(String languagePreference) throws ConfigDatabaseException
    {
        getRealSoc();
        if (descriptions == null)
        {
            return null;
        }
        String description = descriptions.get(languagePreference);
        if (description == null)
        {
            description = descriptions.get(DEFAULT_LANG);
        }
        return (description == null) ? descriptions.get(null) : description;
    }

    @Override
    public URL getImage()
    {
        return image;
    }
}
