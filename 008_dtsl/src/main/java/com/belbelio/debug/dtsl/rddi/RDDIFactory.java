/*
 * Opens RDDI connections by first reading the type attribute of the first rddi element in the
 * configuration XML. A type that a registered provider supports gets that provider's instance; any
 * other type loads the native RDDI library from the given path and file name. Either way the
 * instance is then configured with the file, address and probe name, and closed again if
 * configuring fails. One shared instance serves all callers.
 */
package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IRDDIProvider;
import com.belbelio.rddi.RDDI;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.iris.IrisRDDIProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The Default RDDI factory.
 */
public class RDDIFactory extends AbstractRDDIFactory implements IRDDIFactory
{
    /**
     * Built once when the class loads; getInstance() always returns this same factory.
     */
    private final static IRDDIFactory s_Instance = new RDDIFactory();

    public static IRDDIFactory getInstance()
    {
        return s_Instance;
    }

    private final Map<String, IRDDIProvider> providers = new HashMap<String, IRDDIProvider>();


    private RDDIFactory()
    {
        // Available RDDI providers.
        final IRDDIProvider[] providers = { 
                new IrisRDDIProvider(),
           };

        // Create a simple-to-lookup map of the supported types.
        for (final IRDDIProvider provider : providers)
        {
            for (final String type : provider.getSupportedRDDITypes())
            {
                // A type listed by more than one provider maps to whichever provider is put last.
                this.providers.put(type, provider);
            }
        }
    }

    @Override
    public IRDDI openRDDI(String configFile, final String address, File rddiLibPath, String rddiLibName) throws DTSLException
    {
        // This overload takes no probe name, so an empty one is passed on.
        return openRDDI(configFile, address, rddiLibPath, rddiLibName, "");
    }
    
    @Override
    public IRDDI openRDDI(String configFile, final String address, File rddiLibPath, String rddiLibName, final String probeName) throws DTSLException
    {
        IRDDI rddi = null;

        String type = getRDDIType(configFile);

        if (providers.containsKey(type))
        {
            rddi = providers.get(type).create();
        }
        else
        {
            try
            {
                // Picks the RDDI.open overload by which of path and name were given: neither uses
                // the no-argument form, a name alone goes with an empty directory array, and a
                // path alone goes without a name.
                if (rddiLibPath == null && rddiLibName == null)
                {
                    rddi = RDDI.open();
                }
                else if (rddiLibPath == null)
                {
                    rddi = RDDI.open(new File[] {}, rddiLibName);
                }
                else if (rddiLibName == null)
                {
                    rddi = RDDI.open(new File[] { rddiLibPath });
                }
                else
                {
                    rddi = RDDI.open(new File[] { rddiLibPath }, rddiLibName);
                }
            }
            catch (RDDIException e)
            {
                throw new DTSLException(Messages.RDDI_LOAD_FAILED.format(),
                        NativeLayer.wrapRDDIException(e));
            }

        }

        try
        {
            configure(rddi, configFile, address, probeName);
        }
        catch (DTSLException e)
        {
            // Closed on failure so a half-configured instance is not left open; a close error is
            // ignored so the configure error is the one rethrown.
            try
            {
                rddi.close();
            }
            catch (RDDIException rddiEx)
            {
                /* ignore error */
            }
            rddi = null;
            throw e;
        }

        return rddi;
    }
    
    /**
     * Returns the type attribute of the first element named rddi, or null when there is no such
     * element, it has no type attribute, or the file cannot be opened or parsed; for example a
     * file containing <rddi type="T"> gives "T".
     */
    private String getRDDIType(String configFile) throws DTSLException
    {
        XMLStreamReader reader;
        try (FileInputStream input = new FileInputStream(configFile))
        {
            final XMLInputFactory factory = XMLInputFactory.newFactory();
            // Do not resolve DTDs or external entities from the configuration file
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            reader = factory.createXMLStreamReader(input);

            try
            {
                while (reader.hasNext())
                {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("rddi"))
                    {
                        return reader.getAttributeValue(null, "type");
                    }
                }
            }
            finally
            {
                // Closed here because the try-with-resources closes only the file stream, not the
                // reader.
                reader.close();
            }
        }
        catch (IOException | XMLStreamException | FactoryConfigurationError e)
        {
            // Without a readable configuration file no provider type can be determined.
            return null;
        }

        return null;
    }
}
