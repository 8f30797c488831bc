package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/*
 * this is a specialisation of a SAX filter for the purposes of processing XIncludes
 * declared in the accompanying XML document and ensuring that the correct data is extracted
 */

public final class XIncludeFilter extends XMLFilterImpl {
    public static final String XINCLUDE_NAMESPACE = "http://www.w3.org/2001/XInclude";

//  		<xi:include href="UARTDebugStatus.altxml" 
//                   parse="xml" 
//                   xpointer="xmlns(duitsc=http://www.belbelio.com/project_type)xpointer(//duitsc:UARTDebugStatus)"/>


    // ensure that whilst we have multiple level of filters that we maintain relative URLs

    private Stack<URL> bases = new Stack<URL>();
    /**
     * Both stacks hold one entry per open document, innermost on top. Locators are popped by
     * endDocument, bases by includeXMLDocument after the nested parse, so the outermost base stays
     * for the whole parse.
     */
    private Stack<Locator> locators = new Stack<Locator>();

    private static Log m_log = LogFactory.getLog(XIncludeFilter.class);

    @Override
    public void setDocumentLocator(Locator locator) {
        locators.push(locator);
        // A relative or unparsable system id throws IllegalArgumentException from URI.create or
        // toURL; only an unknown URL scheme is reported as UNRECOGNISED_SYSTEM_ID.
        URI base = URI.create(locator.getSystemId());

        try {
            bases.push(base.toURL());
        } catch (MalformedURLException e) {
            throw new UnsupportedOperationException(Messages.UNRECOGNISED_SYSTEM_ID.format(base).getLocalisedValue());
        }

        super.setDocumentLocator(locator);
    }

    /*
     * whenever an include is found the level is increased by 1
     * once the file has been included the level is reduced
     * if the level > 0 the all events are discarded as they in the nested file
     * which is to be included later on 
     */
    private int level = 0;
    /**
     * Set at the start tag that matches the top element filter and cleared at its end tag; while
     * set, every descendant passes through whatever its name.
     */
    private boolean thisDataIsInAFilteredElement = false;

    // static constants - relevant to tags in document

    static final String INCLUDE_TAG = "include";
    static final String XPOINTER_TAG = "xpointer";
    static final String HREF_TAG = "href";
    static final String PARSE_TAG = "parse";
    static final String XML_MARKER = "xml";

    static final String PROJECT_TYPE_URI = "http://www.belbelio.com/project_type";
    static final String CORE_REGS_URI = "http://www.belbelio.com/Core_CP15";

    static final String SCHEMA_LOCATION_ATTRIBUTE = "xsi:schemaLocation";

    // normalise the path to remove any "../" constructs, since
    // this will not be done by the filesystem
    URI getNormalisedPath(File file) {
        // Example: "a/b/../c" gives pathlet "a/b/", whose parent "a" then gets "c" appended,
        // giving a/c. Only forward-slash "../" markers are collapsed, and a leading "../" has no
        // parent to remove so it is dropped. File.toURI makes a relative result absolute against
        // the working directory.
        if (file == null) return null;
        String path = file.getPath();
        int end = path.indexOf("../");
        int start = 0;
        File normDir = null;
        String pathlet = null;
        while (end != -1) {
            pathlet = path.substring(start, end);
            if (normDir == null) {
                normDir = new File(pathlet);
            } else {
                normDir = new File(normDir, pathlet);
            }
            // remove the last component of the pathlet
            normDir = normDir.getParentFile();
            // skip over the following "../" marker, in preparation for the next pathlet
            start = end + "../".length();
            // move to next marker
            end = path.indexOf("../", start);
        }

        // finally add in the unprocessed data to the normalised path...
        pathlet = path.substring(start);
        normDir = new File(normDir, pathlet);
        return normDir.toURI();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // events are only forwarded for the document currently being parsed
        if (level == 0) {
            // Runs for every element at this level, the include element included, so downstream
            // handlers see schemaLocation resolved against the current document.
            atts = resolveSchemaLocation(atts);

            // The include element itself is never forwarded; only the XInclude namespace triggers
            // inclusion.
            if (uri.equals(XINCLUDE_NAMESPACE) && localName.equals(INCLUDE_TAG)) {
                resolveXInclude(atts);
            } else {
                // is the elementFilters stack empty, or is a filter in use?
                if (!elementFilters.isEmpty() && elementFilters.peek() != null) {
                    // assume both filter peek and localName exist!
                    if (localName.equals(elementFilters.peek()) || thisDataIsInAFilteredElement) {
                        // The filter matches on local name only; the prefix in the xpointer is not
                        // checked against this element's namespace.
                        thisDataIsInAFilteredElement = true;
                        // if no filters are currently in use..(or), if the filters are in use, then only entertain
                        // processing when the data is in the currently filtered element
                        super.startElement(uri, localName, qName, atts);
                    }
                } else {
                    // no filters currently in use
                    super.startElement(uri, localName, qName, atts);

                }
            } // parse it as XML
        } // else ignore

    }

    static final Pattern nsPattern = Pattern.compile
            ("(xmlns\\(([a-zA-Z_]+)=([a-zA-Z/:\\._0-9]+)\\))?" + "xpointer\\(//(([a-zA-Z_]+):)?([a-zA-Z/:\\._0-9]+)\\)");

    /**
     * Failures are logged as warnings, not thrown, so the including document keeps parsing. level
     * is raised on both paths so the include element's own children are skipped until its end tag
     * lowers it again.
     */
    private void resolveXInclude(Attributes atts) {
        try {
            String href = atts.getValue(HREF_TAG);

            if (href == null) {
                throw new ConfigDatabaseException(addLineAndFileInfoToMessage(Messages.MISSING_HREF_ATTRIBUTE));
            }

            // All attributes are checked before includeXMLDocument, so a rejected include never
            // starts a nested parse.
            String filter = getFilterFromXIncludeElement(atts.getValue(XPOINTER_TAG));
            String parseAttr = atts.getValue(PARSE_TAG);

            if (!isXMLInclusion(parseAttr)) {
                throw new ConfigDatabaseException(Messages.UNSUPPORTED_PARSE_ATTRIBUTE_VALUE.format(parseAttr));
            }

            includeXMLDocument(href, filter);

            level++;
        } catch (ConfigDatabaseException e) {
            m_log.warn(e.getFormattedMessage());
            if (e.getCause() != null && e.getCause() instanceof SAXParseException) {
                m_log.warn(Messages.SAX_PARSE_ERROR_DETAIL_STRING.format(e.getCause().getMessage()));
            }
            // still ignore the content of the failed include element
            level++;
        }
    }

    /**
     * A missing parse attribute counts as xml; any value other than "xml" is rejected.
     */
    private boolean isXMLInclusion(String parseAttr) {
        // include file into document being read
        if (parseAttr != null && !parseAttr.equals(XML_MARKER)) return false;

        return true;
    }

    private String getFilterFromXIncludeElement(String xpointer) throws ConfigDatabaseException {
        // xmlns(duitsc=http://www.belbelio.com/project_type)xpointer(//UARTDebugStatus)"/>
        String filter = null;

        // No xpointer gives a null filter, which forwards the whole included document.
        if (xpointer != null) {
            Matcher m = nsPattern.matcher(xpointer);
            // The pattern always has 6 groups, so only matches() can fail here. The URI in group 3
            // is not used.
            if (m.matches() && m.groupCount() == 6) {
                String nsID = m.group(2);
                String nsVal = m.group(5);
                // ensure IDs match
                if (nsID != null && nsVal != null && !nsID.equals(nsVal)) {
                    throw new ConfigDatabaseException(Messages.XINCLUDE_NAMESPACE_MISMATCH.format(xpointer));
                }
                // this is the match we are interested in
                filter = m.group(6);
            } else {
                throw new ConfigDatabaseException(addLineAndFileInfoToMessage(Messages.UNSUPPORTED_XPOINTER_STATEMENT));
            }
        }

        return filter;
    }

    /**
     * Always returns a copy. The value is rewritten only when the entity resolver returns a source
     * with a system id; with no resolver set, XMLFilterImpl returns null and the attribute stays
     * unchanged.
     */
    private Attributes resolveSchemaLocation(Attributes atts) throws SAXException {
        // resolve a relative schema location against the current document

        // resolve sysID
        String sysID = atts.getValue(SCHEMA_LOCATION_ATTRIBUTE);
        AttributesImpl newAtts = new AttributesImpl(atts);
        // getValue(String) matches the qualified name, so only the literal xsi prefix is
        // recognised.
        if (sysID != null) {
            // Exactly one namespace/location pair separated by a single space is accepted; extra
            // spaces or several pairs give more than two tokens and fail.
            String[] ids = sysID.split(" ");
            String schema = null;

            if (ids.length != 2) {
                throw new SAXException(Messages.PARAMETER_EXPECTS_SINGLE_PAIR.format(SCHEMA_LOCATION_ATTRIBUTE).getLocalisedValue());
            }
            // (namespace URI), (local URI)
            schema = ids[1];

            try {
                // is it an Absolute path?

                URI schemaURI = null;

                Locator loc = locators.peek();
                File tmp = new File(schema);

                // Example: base file:/p/dev/core.xml with schema "../s.xsd" gives /p/dev/../s.xsd,
                // normalised to /p/s.xsd.
                if (!tmp.isAbsolute()) {
                    // add to parent file
                    URI base = URI.create(loc.getSystemId());
                    File tmpFile = new File(base.getPath());
                    tmpFile = new File(tmpFile.getParentFile(), tmp.getPath());
                    schemaURI = getNormalisedPath(tmpFile);
                } else {
                    schemaURI = tmp.toURI();
                }

                // input source of <null> means that the namespace URI is always unknown
                InputSource src = resolveEntity(null, schemaURI.toString());
                int schemaIndex = newAtts.getIndex(SCHEMA_LOCATION_ATTRIBUTE);

                if (src != null && src.getSystemId() != null) {
                    if (ids.length == 2) {
                        sysID = ids[0] + ' ' + src.getSystemId();
                        newAtts.setValue(schemaIndex, sysID);
                    } else if (ids.length == 1) {
                        sysID = src.getSystemId();
                        newAtts.setValue(schemaIndex, sysID);
                    }
                }

            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        return newAtts;
    }

    /*
     * ***********************************************************
     * Extensions of ContentHandler
     * not all methods are present, they will promote the incoming events
     * if start document, has already started
     * if end document has not finished
     * ***********************************************************
     */

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Ends the skipping that resolveXInclude started for this include element.
        if (uri.equals(XINCLUDE_NAMESPACE) && localName.equals(INCLUDE_TAG)) {
            level--;
        }
        // is the elementFilters stack empty, or is a filter in use?
        else if (!elementFilters.isEmpty() && elementFilters.peek() != null) {
            // The filtered element's own end tag is still forwarded; forwarding stops after it.
            if (localName.equals(elementFilters.peek())) {
                thisDataIsInAFilteredElement = false;
                // if no filters are currently in use..(or), if the filters are in use, then only entertain
                // processing when the data is in the currently filtered element
                super.endElement(uri, localName, qName);
            } else if (thisDataIsInAFilteredElement) {
                super.endElement(uri, localName, qName);
            }
        } else if (level == 0) {
            super.endElement(uri, localName, qName);
        } // else ignore

    }

    /**
     * 1 while only the outer document is open, 2 while an included one is being parsed.
     */
    private int depth = 0;//This is necessary to monitor the depth of the started/ended documents

    @Override
    public void startDocument() throws SAXException {
        // A nested startDocument arrives after includeXMLDocument has already set level to 0;
        // resetting here is needed for the outer document.
        level = 0;

        // included documents are parsed with this filter as their handler,
        // so only the outermost document start is forwarded
        if (depth == 0) {
            super.startDocument();
        }

        depth++;
    }

    @Override
    public void endDocument() throws SAXException {
        // pop the locator of the document that has ended
        locators.pop();
        depth--;

        // only the outermost document end is forwarded
        if (depth == 0) {
            super.endDocument();
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (level == 0) {
            super.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        if (level == 0) {
            super.endPrefixMapping(prefix);
        }
    }

    /**
     * Text follows the same rules as startElement: dropped inside an include element and, for
     * filtered includes, outside the filtered element.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // ignore if we are not parsing the top level document
        if (level == 0 && (elementFilters.isEmpty() || elementFilters.peek() == null || thisDataIsInAFilteredElement))
        {
            super.characters(ch, start, length);
        }
    }

    /**
     * Whitespace, processing instructions and skipped entities are gated on level only, not on the
     * element filter.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (level == 0) {
            super.ignorableWhitespace(ch, start, length);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        if (level == 0) {
            super.processingInstruction(target, data);
        }
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        if (level == 0) {
            super.skippedEntity(name);
        }
    }

    /**
     * Reports the position in the innermost document still open. A system id that is not a URL,
     * null included, falls back to the raw text.
     */
    private String getIncludedFileLocation() {
        String systemID = "";
        int column = -1;
        int line = -1;

        Locator locator = locators.peek(); // the last locator is the current document being parsed
        if (locator != null) {
            systemID = locator.getSystemId();
            line = locator.getLineNumber();
            column = locator.getColumnNumber();
        }

        try {
            return Messages.XINCLUDE_LOCATION_MESSAGE.format(
                    getFileFromURL(new URL(systemID)).getAbsolutePath(), line, column).getLocalisedValue();
        } catch (MalformedURLException e) {
            return Messages.XINCLUDE_LOCATION_MESSAGE.format(systemID, line, column).getLocalisedValue();
        }
    }

    private IFormattedMessage addLineAndFileInfoToMessage(IMessage msg) {
        String systemID = "";
        int line = -1;

        Locator locator = locators.peek(); // the last locator is the current document being parsed
        if (locator != null) {
            systemID = locator.getSystemId();
            line = locator.getLineNumber();
        }

        try {
            // Arguments are line then file, which must match this message's placeholders.
            return msg.format(line, getFileFromURL(new URL(systemID)).getAbsolutePath());
        } catch (MalformedURLException e) {
            return msg.format(line, systemID);
        }
    }

    /**
     * One entry per active include: the local element name to forward, or null to forward
     * everything. Only includeXMLDocument pushes and pops it.
     */
    Stack<String> elementFilters = new Stack<String>();

    private void includeXMLDocument(String urlString, String elementFilter) throws ConfigDatabaseException {
        // Runs before any state changes. A missing or unreadable file therefore throws with level,
        // filters and bases untouched. The finally block pops bases only because the nested parse
        // pushed one.
        URL source = locateFileBeingIncluded(urlString);
        int previousLevel = level;
        level = 0; // set level for duration of parse to 0, we must parse all values
        elementFilters.push(elementFilter);
        // remember the previous filtering state so that nested includes
        // start with thisDataIsInAFilteredElement set to false
        boolean previousFiltered = thisDataIsInAFilteredElement;
        thisDataIsInAFilteredElement = false; // clear the flag in case we are currently filtering data
        int previousDepth = depth;
        int previousLocators = locators.size();

        try {
            // The nested reader gets only this filter as content handler, with no entity resolver
            // or error handler. External entities and the external DTD are turned off; a reader
            // lacking one of these features keeps its default.
            XMLReader parser = XMLReaderFactory.createXMLReader();
            setFeatureIfSupported(parser, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(parser, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(parser, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // start the parser and include the child into this parser
            parser.setContentHandler(this);
            // Parsing by external form gives the nested locator an absolute system id.
            // setDocumentLocator derives the base for the included document's own hrefs from it.
            parser.parse(source.toExternalForm());

        }
        catch (SAXException e) {
            IFormattedMessage msg = createSAXParserErrorMessage(source);
            // an aborted parse never reaches endDocument, so drop its locator and depth here
            while (locators.size() > previousLocators) {
                locators.pop();
            }
            depth = previousDepth;
            throw new ConfigDatabaseException(msg, e);
        } catch (IOException e) {
            throw new ConfigDatabaseException(Messages.XINCLUDE_DOCUMENT_NOT_FOUND.format(
                    getFileFromURL(source).getAbsolutePath() + ' ' + getIncludedFileLocation()), e);
        } finally {
            // Restoring these lets the including document carry on in its own filtering state.
            level = previousLevel; // clean up
            bases.pop();
            elementFilters.pop();
            thisDataIsInAFilteredElement = previousFiltered;
        }
    }

    private static void setFeatureIfSupported(XMLReader parser, String feature, boolean value) {
        try {
            parser.setFeature(feature, value);
        } catch (SAXException e) {
            // feature not recognised or supported by this reader
        }
    }

    /**
     * href is resolved against the including document's base, and the entity resolver may then
     * redirect it against the same base. The stream is opened only to prove the target is readable
     * and is closed at once. Any exception, runtime ones included, becomes XINCLUDE_MALFORMED_URL.
     */
    private URL locateFileBeingIncluded(String urlString) throws ConfigDatabaseException {
        // check URL can be read before parsing
        InputStream is = null;
        URL source = null;

        try {
            source = new URL(bases.peek(), urlString);

            // identify the input source, and modify to suit
            InputSource inputSource = resolveEntity(null, source.toString());
            if (inputSource != null) {
                source = new URL(bases.peek(), inputSource.getSystemId());
            }

            URLConnection conn = source.openConnection();
            is = conn.getInputStream();
        } catch (Exception e) {
            // catch and report back as possibly malformed file or I/O failure
            throw new ConfigDatabaseException(Messages.XINCLUDE_MALFORMED_URL.format(urlString + ' ' + getIncludedFileLocation()), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // suppressed - the stream was only opened for reading
            }
        }
        return source;
    }

    private IFormattedMessage createSAXParserErrorMessage(URL source) {
        Locator locator = locators.peek();

        int column = -1;
        int line = -1;

        if (locator != null) {
            line = locator.getLineNumber();
            column = locator.getColumnNumber();
        }

        File file = getFileFromURL(source);
        // Arguments are column, line, file, which must match this message's placeholders.
        return Messages.SAX_PARSE_LOG_STRING.format(column, line, file.getAbsolutePath());
    }

    private File getFileFromURL(URL source) {
        File file;
        try {
            // toURI decodes percent escapes, e.g. %20 to a space; the fallback keeps them. new
            // File(URI) accepts only file URIs and throws IllegalArgumentException for others.
            file = new File(source.toURI());
        } catch (URISyntaxException e) {
            // fall back to the raw path for URLs that cannot be converted to a URI

            file = new File(source.getPath());
        }
        return file;
    }
}
