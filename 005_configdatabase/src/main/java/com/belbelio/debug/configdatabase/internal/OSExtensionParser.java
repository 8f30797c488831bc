/*
 * Reads an OS extension manifest as a stream of XML events, fills an OSExtension from it, and then
 * checks that the required fields were found. The constructor maps element local names to small
 * parser objects. The parse method hands each start element, in document order, to the parser
 * registered for its name. Unknown names are ignored, but their children are still visited.
 * Text-only elements set one field each, the os element supplies id and version from attributes,
 * and each match or match_regexp element adds one matcher. XML reader failures and bad regular
 * expressions both surface as ConfigDatabaseException.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.text.Localiser;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Parser for OS extension contributions.
 */
public class OSExtensionParser
{
    /* <os> */
    private static final String        OS_ELEMENT              = "os";

    /* <name> */
    private static final String        NAME_ELEMENT            = "name";

    /* <description> */
    private static final String        DESCRIPTION_ELEMENT     = "description";

    /* <provider> */
    private static final String        PROVIDER_ELEMENT        = "provider";

    /* <logo> */
    private static final String        LOGO_ELEMENT        = "logo";

    /* @id */
    private static final QName       ID_ATTRIBUTE            = new QName(
                                                                       "id");

    /* @version */
    private static final QName       VERSION_ATTRIBUTE       = new QName(
                                                                       "version");

    /* <match> */
    private static final String        MATCH_ELEMENT           = "match";

    /* <match_regexp> */
    private static final String        MATCH_ELEMENT_REGEXP = "match_regexp";

    /* @platform - used by both <match> and <match_regexp> */
    private static final QName       PLATFORM_ATTRIBUTE      = new QName(
                                                                       "platform");

    /* @core - used by both <match> and <match_regexp> */
    private static final QName       CORE_ATTRIBUTE          = new QName(
                                                                       "core");

    /* @arch - used by both <match> and <match_regexp> */
    private static final QName       ARCH_ATTRIBUTE          = new QName(
                                                                       "arch");

    /**
     * Keyed by element local name only, so a namespace prefix on an element does not change which
     * parser handles it.
     */
    private final Map<String, ElementParser> parsers                 = new HashMap<String, ElementParser>();

    public OSExtensionParser()
    {
        parsers.put(OS_ELEMENT, new OSElementParser());
        parsers.put(NAME_ELEMENT, new NameElementParser());
        parsers.put(DESCRIPTION_ELEMENT, new DescriptionElementParser());
        parsers.put(LOGO_ELEMENT, new LogoElementParser());
        parsers.put(PROVIDER_ELEMENT, new ProviderElementParser());
        // Plain match elements build an OSExtensionMatcher from the raw attribute strings.
        parsers.put(MATCH_ELEMENT, new MatchElementParser()
        {
            @Override
            protected IOSExtensionMatcher makeMatcher(String platformMatch,
                    String coreMatch, String archMatch)
            {
                return new OSExtensionMatcher(platformMatch, coreMatch,
                        archMatch);
            }
        });
        // The regexp variant compiles each present attribute as a pattern. A bad pattern becomes a
        // ConfigDatabaseException naming the pattern text, so callers see one exception type for
        // any manifest problem.
        parsers.put(MATCH_ELEMENT_REGEXP, new MatchElementParser()
        {
            @Override
            protected IOSExtensionMatcher makeMatcher(String platformMatch,
                    String coreMatch, String archMatch)
                    throws ConfigDatabaseException
            {
                try
                {
                    return new OSExtensionRegexpMatcher(platformMatch,
                            coreMatch, archMatch);
                }
                catch (PatternSyntaxException pse)
                {
                    throw new ConfigDatabaseException(
                            Messages.MALFORMED_OS_EXTENSION_REGEXP
                                    .format(pse.getPattern()));
                }
            }
        });

    }

    public IOSExtension parse(URL location, InputStream manifest)
            throws ConfigDatabaseException
    {
        // Delegates with a null localiser; the other overload passes its localiser straight into
        // the new OSExtension.
        return parse(location, manifest, null);
    }
    public IOSExtension parse(URL location, InputStream manifest, Localiser localiser)
            throws ConfigDatabaseException
    {
        try
        {
            OSExtension extension = new OSExtension(location, localiser);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With external entity support turned off, entity references to outside resources are
            // not fetched while the manifest is read.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader reader = factory.createXMLEventReader(manifest);
            while (reader.hasNext())
            {
                XMLEvent event = reader.nextEvent();
                switch (event.getEventType())
                {
                case XMLStreamConstants.START_ELEMENT:
                {
                    // Only start elements are dispatched; end elements, text and other events are
                    // skipped here, because the element parsers read their own text.
                    String elementName = event.asStartElement().getName()
                            .getLocalPart();
                    ElementParser parser = parsers.get(elementName);
                    if (parser != null)
                    {
                        // A parser may advance the shared reader; the text parsers consume up to
                        // their element's end tag, so the loop resumes after it.
                        parser.parseElement(event, reader, extension);
                    }
                    break;
                }
                }
            }

            // Runs only after the whole stream is read, so required elements may appear in any
            // order and at any depth.
            validate(extension);
            return extension;

        }
        catch (XMLStreamException ex)
        {
            // Wraps reader failures with the manifest location and the reader's message, keeping
            // the original exception as the cause.
            throw new ConfigDatabaseException(
                    Messages.ERROR_READING_OS_EXTENSION_XML.format(location,
                            ex.getMessage()), ex);
        }
    }

    private void validate(IOSExtension extension)
            throws ConfigDatabaseException
    {
        // Fields are checked in this order and only the first null one is reported; for example,
        // if both version and name are null, the message names version.
        throwIfNull(extension, "id", extension.getId());
        throwIfNull(extension, "version", extension.getVersion());
        throwIfNull(extension, "name", extension.getName());
        throwIfNull(extension, "description", extension.getDescription());
        throwIfNull(extension, "provider", extension.getProvider());
        // logo is optional
    }

    private void throwIfNull(IOSExtension extension, String field, String value)
            throws ConfigDatabaseException
    {
        if (value == null)
        {
            throw new ConfigDatabaseException(Messages.INVALID_OS_EXTENSION
                    .format(extension.getLocation(), field));
        }
    }

    /**
     * Handles one start element; implementations may read further events from the same reader and
     * record results on the extension being built.
     */
    private interface ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException,
                ConfigDatabaseException;
    }

    private static class OSElementParser implements ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException
        {
            // Both attributes are optional at this point; a missing one leaves the field
            // untouched, and validate reports it later if it is still null.
            Attribute idAttr = event.asStartElement().getAttributeByName(
                    ID_ATTRIBUTE);
            if (idAttr != null)
            {
                extension.setId(idAttr.getValue());
            }
            Attribute versionAttr = event.asStartElement().getAttributeByName(
                    VERSION_ATTRIBUTE);
            if (versionAttr != null)
            {
                IOSExtension.OSExtensionCompatibility compatibility;
                // Only this exact version string is marked compatible; any other value, even a
                // longer one with the same prefix, is marked incompatible, and the raw text is
                // stored either way.
                if (versionAttr.getValue().equals("5.15")) { //$NON-NLS-1$
                    compatibility = IOSExtension.OSExtensionCompatibility.COMPATIBLE;
                }
                else
                {
                    compatibility = IOSExtension.OSExtensionCompatibility.INCOMPATIBLE;
                }
                extension
                        .setVersion(compatibility, versionAttr.getValue());
            }
        }

    }

    private static class NameElementParser implements ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException
        {
            // getElementText reads the text up to the matching end tag and throws
            // XMLStreamException if the element contains child elements.
            extension.setName(reader.getElementText());
        }
    }

    private static class DescriptionElementParser implements ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException
        {
            String text = reader.getElementText();
            extension.setDescription(text);
        }
    }

    private static class ProviderElementParser implements ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException
        {
            extension.setProvider(reader.getElementText());
        }
    }
    
    private static class LogoElementParser implements ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException
        {
            extension.setLogo(reader.getElementText());
        }
    }

    /**
     * Shared attribute reading for both match kinds; subclasses decide how the three strings
     * become a matcher.
     */
    private static abstract class MatchElementParser implements ElementParser
    {
        public void parseElement(XMLEvent event, XMLEventReader reader,
                OSExtension extension) throws XMLStreamException,
                ConfigDatabaseException
        {
            StartElement startElement = event.asStartElement();
            Attribute platform = startElement
                    .getAttributeByName(PLATFORM_ATTRIBUTE);
            Attribute core = startElement.getAttributeByName(CORE_ATTRIBUTE);
            Attribute arch = startElement.getAttributeByName(ARCH_ATTRIBUTE);

            // A missing attribute passes null; the regexp matcher treats a null pattern as
            // matching any value.
            String platformMatch = (platform == null) ? null : platform
                    .getValue();
            String coreMatch = (core == null) ? null : core.getValue();
            String archMatch = (arch == null) ? null : arch.getValue();

            // Each match element adds another matcher, so a manifest may list several.
            extension
                    .addMatcher(makeMatcher(platformMatch, coreMatch, archMatch));
        }

        /**
         * Any of the three arguments may be null.
         */
        protected abstract IOSExtensionMatcher makeMatcher(String platformMatch, 
            String coreMatch, String archMatch) throws ConfigDatabaseException;
    }
}
