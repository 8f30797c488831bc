/*
 * Extracts the identifying details of a core definition XML file in one quick SAX pass, without
 * reading the rest of the definition. parse resets a set of static fields and then runs the nested
 * handler. The handler walks a small state machine over the root element and its text children and
 * writes name, internal name, series, architecture, taxonomy id, image URL and per-language
 * descriptions straight into those fields. The handler ends the parse by throwing Phase1Exception,
 * either on a wrong root element or at the root's closing tag, and parse turns that exception's
 * flag into its boolean result. The getters only reflect the most recent call to parse, since
 * every call overwrites the same static fields.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * First pass to grab basic information from the core definition file.
 * 
 */
public class Phase1Parser
{

    /**
     * SAX handler collecting the basic core information.
     */
    private static class Phase1Handler extends DefaultHandler
    {
        /**
         * Attribute names read from the root element; the architecture name is also used in the
         * missing-attribute message built when the root closes.
         */
        private static final String ARCHITECTURE_ATTRIBUTE = "architecture";
        private static final String TAXONOMY_ATTRIBUTE = "taxonomyId";
        private static final String IMAGE_ATTRIBUTE = "image";

        /**
         * Tokens that the parser will look for inside the core definition file.
         * 
         */
        private enum Phase1State
        {
            /**
             * Element names are matched against each constant's toString(), which is its declared
             * name, so renaming a constant changes which XML element it accepts; unknown is the
             * state before the root element has been seen.
             */
            unknown,
            core_definition,
            name,
            internal_name,
            series,
            description
        }

        /**
         * Current position in the document; start and end tags move it between states, and
         * characters uses it to decide which field the text belongs to.
         */
        private Phase1State fsmState = Phase1State.unknown;

        /**
         * Language key for the description being read; set at its start tag and used as the map
         * key when it ends.
         */
        private String currentLang;

        /**
         * Collects the text of the current description across characters calls until an end tag
         * copies it into the map.
         */
        private StringBuilder currentDescription;

        public Phase1Handler()
        {
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
         *      org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException
        {

            // Start tags of unrecognised children leave the state at core_definition, so a
            // recognised element nested deeper inside them is still picked up; inside name, series
            // or another text element, further start tags are ignored.
            switch (fsmState)
            {
                case unknown:

                    // The first start tag seen is the root, so this branch decides whether the
                    // whole file is accepted.
                    if (qName.equals(Phase1State.core_definition.toString()))
                    {
                        fsmState = Phase1State.core_definition;

                        // core_definition has some attributes we need to parse
                        if (attributes != null)
                        {
                            // Missing attributes leave these fields null; a null or empty arch is
                            // reported when the root closes, while taxonomyId and image are not
                            // checked.
                            Phase1Parser.arch = attributes.getValue(Phase1Handler.ARCHITECTURE_ATTRIBUTE);
                            Phase1Parser.taxonomyId = attributes.getValue(Phase1Handler.TAXONOMY_ATTRIBUTE);
                            try
                            {
                                String surl = attributes.getValue(Phase1Handler.IMAGE_ATTRIBUTE);
                                if (surl != null)
                                {
                                    // The image attribute must be a URL that java.net.URL accepts;
                                    // a malformed value aborts the parse through SAXException,
                                    // which parse logs before returning false.
                                    Phase1Parser.image = new URL(surl);
                                }

                            }
                            catch (MalformedURLException e)
                            {
                                throw new SAXException(Messages.UNABLE_PARSE_URL.getLocalisedValue(), e);
                            }
                        }
                    }
                    else
                    {
                        // The root element is an invalid type
                        Phase1Parser.msg =
                                Messages.INVALID_ROOT_ELEMENT.getLocalisedValue(qName, Phase1State.core_definition);
                        // Stops parsing at once; parse catches this and returns false, with msg
                        // describing the unexpected root.
                        throw new Phase1Exception(false);
                    }
                    break;

                case core_definition:

                    if (qName.equals(Phase1State.name.toString()))
                    {
                        fsmState = Phase1State.name;
                    }
                    else if (qName.equals(Phase1State.internal_name.toString()))
                    {
                        fsmState = Phase1State.internal_name;
                    }
                    else if (qName.equals(Phase1State.series.toString()))
                    {
                        fsmState = Phase1State.series;
                    }
                    else if (qName.equals(Phase1State.description.toString()))
                    {
                        // A description without a language attribute is stored under "en"; a
                        // second description with the same language replaces the first in the map.
                        currentLang = attributes.getValue("language");
                        if (currentLang == null)
                        {
                            currentLang = "en";
                        }
                        // A fresh builder for each description, so text from one language is never
                        // mixed into the next.
                        currentDescription = new StringBuilder();
                        fsmState = Phase1State.description;
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // SAX may split one text node over several characters calls, so name and internal name
            // are concatenated: chunks "Cor" and "e" give "Core". Whitespace inside the element is
            // kept as delivered.
            switch (fsmState)
            {
                case name:

                    if (Phase1Parser.name == null)
                    {
                        Phase1Parser.name = new String(ch, start, length);
                    }
                    else
                    {
                        Phase1Parser.name += new String(ch, start, length);
                    }
                    break;

                case internal_name:

                    if (Phase1Parser.internalName == null)
                    {
                        Phase1Parser.internalName = new String(ch, start, length);
                    }
                    else
                    {
                        Phase1Parser.internalName += new String(ch, start, length);
                    }
                    break;

                case series:
                    // Series text is converted in one step, so the element content must match a
                    // Series constant name exactly; surrounding whitespace or an unknown value
                    // makes valueOf throw IllegalArgumentException, which parse logs before
                    // returning false.
                    Phase1Parser.coreSeries =
                            ICoreDefinition.Series.valueOf((new String(ch, start, length)));
                    break;

                case description:
                    currentDescription.append(new String(ch, start, length));
                    break;

                default:
                    break;
            }

            super.characters(ch, start, length);
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Only the root's closing tag ends the parse; end tags of the text elements return the
            // state to core_definition so later siblings are recognised.
            switch (fsmState)
            {
                case core_definition:
                    if (qName.equals(Phase1State.core_definition.toString()))
                    {
                        // check for success
                        if ((name == null) || name.isEmpty())
                        {
                            // Validation gathers every problem into msg rather than stopping at
                            // the first: with name and arch both missing, msg is the name message
                            // followed by ", " and the architecture attribute message.
                            Phase1Parser.msg = Messages.MISSING_ELEMENT.getLocalisedValue(Phase1State.name);
                        }
                        if ((internalName == null) || internalName.isEmpty())
                        {
                            if (Phase1Parser.msg == null)
                            {
                                Phase1Parser.msg =
                                        Messages.MISSING_ELEMENT.getLocalisedValue(Phase1State.internal_name);
                            }
                            else
                            {
                                Phase1Parser.msg +=
                                        ", " + Messages.MISSING_ELEMENT.getLocalisedValue(Phase1State.internal_name);
                            }
                        }
                        if ((arch == null) || arch.isEmpty())
                        {
                            if (Phase1Parser.msg == null)
                            {
                                Phase1Parser.msg =
                                        Messages.MISSING_ATTRIBUTE.getLocalisedValue(qName,
                                                Phase1Handler.ARCHITECTURE_ATTRIBUTE);
                            }
                            else
                            {
                                Phase1Parser.msg +=
                                        ", "
                                                + Messages.MISSING_ATTRIBUTE.getLocalisedValue(qName,
                                                        Phase1Handler.ARCHITECTURE_ATTRIBUTE);
                            }
                        }
                        // Thrown on success too, so the parse stops right after the root closes
                        // and reports true only when no message was gathered.
                        throw new Phase1Exception(Phase1Parser.msg == null);
                    }
                    break;

                case name:
                    if (qName.equals(Phase1State.name.toString()))
                    {
                        fsmState = Phase1State.core_definition;
                    }
                    break;

                case internal_name:
                    if (qName.equals(Phase1State.internal_name.toString()))
                    {
                        fsmState = Phase1State.core_definition;
                    }
                    break;

                case series:
                    if (qName.equals(Phase1State.series.toString()))
                    {
                        fsmState = Phase1State.core_definition;
                    }
                    break;

                case description:

                    // Runs at every end tag while in the description state, before the name check,
                    // so an entry is written even when an inner element closes; since the builder
                    // keeps growing, the final write at the description's own end tag holds the
                    // full text.
                    Phase1Parser.descriptions.put(currentLang, currentDescription.toString());
                    if (qName.equals(Phase1State.description.toString()))
                    {
                        fsmState = Phase1State.core_definition;
                    }
                    break;

                default:
                    break;
            }
        };
    }

    private static Log m_log = LogFactory.getLog(Phase1Parser.class);

    /**
     * Results of the latest parse, written by the handler and read through the getters; all are
     * reset at the start of parse.
     */
    private static String name = null;
    private static String internalName = null;
    private static String msg = null;
    private static URL image = null;
    private static Map<String, String> descriptions = new HashMap<String, String>();

    private static String arch = null;

    private static ICoreDefinition.Series coreSeries = null;

    private static String taxonomyId = null;

    /**
     * Returns true only when the root element closes with a non-empty name, internal name and
     * architecture attribute. Reaching the end of the document without a Phase1Exception, or any
     * other exception such as an I/O error or malformed XML, yields false.
     */
    public static boolean parse(File inputFile)
    {

        // Names the JDK's built-in Xerces factory class instead of using the default lookup; with
        // validation off the file is only checked for well-formedness.
        SAXParserFactory spf = SAXParserFactory
                .newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
        spf.setNamespaceAware(true);
        spf.setValidating(false);

        SAXParser sp;
        DefaultHandler handler = new Phase1Handler();

        // reset core definition details, just in case parser is reused.
        msg = null;
        // Cleared before every run because the handler appends to name and internalName and builds
        // msg piece by piece, so values from a previous file would otherwise mix into the new
        // result.
        name = null;
        internalName = null;
        arch = null;
        coreSeries = null;
        image = null;
        descriptions = new HashMap<String, String>();
        taxonomyId = null;

        try
        {
            sp = spf.newSAXParser();
            sp.parse(inputFile, handler);
        }
        catch (Phase1Exception e)
        {
            // The flag carried by the exception is the parse result; this is the normal way a
            // parse ends.
            return e.getSuccess();
        }
        catch (Exception e)
        {
            // Any other failure is logged as a bad core definition and falls through to false.
            m_log.warn(Messages.BAD_CORE_DEFINITION.format(inputFile), e);
        }
        return false;
    }

    public static String getName()
    {
        return name;
    }

    public static String getInternalName()
    {
        return internalName;
    }

    public static String getArchitectureName()
    {
        return arch;
    }

    public static ICoreDefinition.Series getCoreSeries()
    {
        return coreSeries;
    }

    public static String getTaxonomyId()
    {
        return taxonomyId;
    }

    public static URL getImage()
    {
        return image;
    }

    public static Map<String, String> getDescriptions()
    {
        // Returns the map held by this class; the next parse assigns a new map instead of clearing
        // this one, so a previously returned map keeps its contents.
        return descriptions;
    }

}
