/*
 * Reads the full core definition in two passes with one SAX parser. First an XInclude filter,
 * using an entity resolver built from the supplementary root directories, resolves inclusions and
 * writes the expanded document into memory. Then that text is parsed with Phase2Handler, which
 * hands each event to the current CoreElements handler and lets it return the next one. The core
 * being filled sits in a static field that must be set before the handler is constructed. Setup
 * and inclusion failures are thrown as ConfigDatabaseException, while failures in the second pass
 * are logged and reported as false.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.parser.CascadedEntityResolver;
import com.belbelio.debug.configdatabase.internal.parser.XIncludeFilter;
import com.belbelio.debug.configdatabase.internal.parser.XIncluder;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse the rest of the core definition, including register groups and memory map.
 */
public class Phase2Parser
{
    private static Log m_log = LogFactory.getLog(Phase2Parser.class);

    /**
     * Target of the current parse; assigned by parse and read by the Phase2Handler constructor and
     * by the error messages.
     */
    private static InternalCoreDefinition core;

    /**
     * SAX handler delegating each event to the current core element handler.
     */
    private static class Phase2Handler extends DefaultHandler
    {
        /**
         * Element handler for the current position; each start and end tag returns the handler for
         * the next state, while text never changes it.
         */
        private MinimalContentHandler currentHandler;

        public Phase2Handler()
        {
            // Hands the core to CoreElements before any event arrives, so core must already be
            // assigned; parsing starts from the handler for the state before the root element.
            CoreElements.setInternalCoreDefinition(core);
            currentHandler = CoreElements.unknown;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException
        {
            currentHandler = currentHandler.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            currentHandler.characters(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            currentHandler = currentHandler.endElement(uri, localName, qName);
        }
    }

    /**
     * The filter sits on the parser's own XMLReader, resolves entities through the cascaded
     * resolver and passes the merged event stream to XIncluder, which writes it to writer.
     */
    private static void performInclusions(SAXParser sp, List<File> rootDirectories, InputSource src, Writer writer)
            throws SAXException, IOException
    {
        XIncludeFilter filter = new XIncludeFilter();
        XIncluder includer = new XIncluder(writer);
        EntityResolver r = new CascadedEntityResolver(rootDirectories);

        filter.setParent(sp.getXMLReader());
        filter.setEntityResolver(r);
        filter.setContentHandler(includer);
        filter.parse(src);
    }

    /**
     * Parse the definition file, no supplementary roots.
     * 
     * @param coreDef The core definition to parse
     * @return true for success, false otherwise
     * @throws ConfigDatabaseException if the parser cannot be created or the inclusions fail
     */
    static boolean parse(InternalCoreDefinition coreDef) throws ConfigDatabaseException
    {
        // Passes null as the supplementary roots.
        return parse(coreDef, null);
    }

    /**
     * Parse the definition file, using the provided supplementary roots.
     * 
     * @param coreDef The core definition to parse
     * @param coreDefinitionSupplementaryRoots The supplementary roots
     * @return true for success, false otherwise
     * @throws ConfigDatabaseException if the parser cannot be created or the inclusions fail
     */
    static boolean parse(InternalCoreDefinition coreDef, List<File> coreDefinitionSupplementaryRoots)
            throws ConfigDatabaseException
    {
        SAXParserFactory spf = SAXParserFactory
                .newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
        spf.setNamespaceAware(true);
        spf.setValidating(false);

        SAXParser sp;
        // Must be assigned before new Phase2Handler(), whose constructor reads core.
        core = coreDef;
        DefaultHandler handler = new Phase2Handler();

        try
        {
            sp = spf.newSAXParser();
        }
        catch (ParserConfigurationException e)
        {
            throw new ConfigDatabaseException(Messages.XML_PARSER_CONFIG_ERROR, e);
        }
        catch (SAXException e)
        {
            throw new ConfigDatabaseException(Messages.SAX_PARSER_ERROR, e);
        }

        // Resolve the inclusions first, then parse the resulting document.
        StringWriter writer = new StringWriter();
        try
        {
            // The system id is the file's URI, which gives the parser a base for resolving
            // relative references during the inclusion pass.
            InputSource src = new InputSource(core.getDefinitionFile().toURI().toString());

            performInclusions(sp, coreDefinitionSupplementaryRoots, src, writer);
        }
        catch (SAXException e)
        {
            throw new ConfigDatabaseException(Messages.XML_INCLUSIONS_FAILED.format(core.getDefinitionFile()), e);
        }
        catch (IOException e)
        {
            throw new ConfigDatabaseException(Messages.XML_INCLUSIONS_FAILED.format(core.getDefinitionFile()), e);
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                // unlikely
            }
        }

        // The second pass parses the already expanded text, so it uses no entity resolver or
        // include filter.
        StringReader reader = new StringReader(writer.toString());
        try
        {
            InputSource src = new InputSource(reader);
            sp.parse(src, handler);
            // The core is marked parsed whether or not this pass succeeds; only the return value
            // shows whether the content is usable.
            coreDef.setParsed(true);
        }
        catch (SAXException e)
        {
            m_log.error(new ConfigDatabaseException(Messages.BAD_CORE_DEFINITION.format(core.getDefinitionFile()), e));
            coreDef.setParsed(true);
            return false;
        }
        catch (IOException e)
        {
            m_log.error(new ConfigDatabaseException(Messages.BAD_CORE_DEFINITION.format(core.getDefinitionFile()), e));
            coreDef.setParsed(true);
            return false;
        }
        finally
        {
            reader.close();
        }
        return true;
    }
}
