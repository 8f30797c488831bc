package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the RDDI configuration Main.xml file.
 * 
 */
public class MainXmlParser
{
    /**
     * SAX handler that tracks nesting as one state: unknown, config_db, rddi_search_paths or
     * search_path. Elements outside these transitions are ignored and leave the state unchanged.
     * Results go into MainXmlParser's static fields.
     */
    private static class MainXmlHandler extends DefaultHandler
    {

        /**
         * In which XML state of parsing are we? (all elements are processed under at least one state)
         */
        private enum MainXmlState
        {
            unknown, config_db, rddi_search_paths, search_path
        }

        /**
         * The xml attribute on the rddi search path
         */
        private static final String OS_ATTRIBUTE = "os"; //$NON-NLS-1$

        /**
         * XML state of parsing in the main.xml file.
         */
        private MainXmlState fsmState = MainXmlState.unknown;

        /**
         * Initialise this handler.
         */
        public MainXmlHandler()
        {
            super();
        }

        /**
         * Start of XML element.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException
        {
            switch (this.fsmState)
            {
                case unknown:
                    // The first element must be config_db; any other root ends the parse.
                    if (qName.equals(MainXmlState.config_db.toString()))
                    {
                        this.fsmState = MainXmlState.config_db;
                    }
                    else
                    {
                        // msg is set before throwing so that getLastError can report it after
                        // parse returns false.
                        MainXmlParser.msg = com.belbelio.debug.configdatabase.Messages.INVALID_ROOT_ELEMENT.getLocalisedValue(qName,
                                MainXmlState.config_db);
                        throw new SAXException(MainXmlParser.msg);
                    }
                    break;
                case config_db:
                    if (qName.equals(MainXmlState.rddi_search_paths.toString()))
                    {
                        this.fsmState = MainXmlState.rddi_search_paths;
                    }
                    break;
                case rddi_search_paths:
                    if (qName.equals(MainXmlState.search_path.toString()))
                    {
                        this.fsmState = MainXmlState.search_path;
                        if (attributes != null)
                        {
                            // A missing os attribute leaves thisTagOS null, and endElement then
                            // rejects the entry.
                            MainXmlParser.thisTagOS = attributes.getValue(OS_ATTRIBUTE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * End of XML element.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            switch (this.fsmState)
            {
                case config_db:
                    if (qName.equals(MainXmlState.config_db.toString()))
                    {
                        this.fsmState = MainXmlState.unknown;
                    }
                    break;
                case rddi_search_paths:
                    if (qName.equals(MainXmlState.rddi_search_paths.toString()))
                    {
                        this.fsmState = MainXmlState.config_db;
                    }
                    break;
                case search_path:
                    if (qName.equals(MainXmlState.search_path.toString()))
                    {
                        this.fsmState = MainXmlState.rddi_search_paths;
                        // Both the os attribute and the element text are required. They are
                        // cleared after each entry so the next search_path cannot reuse them.
                        if (MainXmlParser.thisTagOS == null)
                        {
                            MainXmlParser.msg = com.belbelio.debug.configdatabase.Messages.MISSING_ATTRIBUTE.getLocalisedValue(qName, OS_ATTRIBUTE,
                                    MainXmlState.search_path.toString());
                            throw new SAXException(MainXmlParser.msg);
                        }
                        if (MainXmlParser.thisTagPath == null)
                        {
                            MainXmlParser.msg = com.belbelio.debug.configdatabase.Messages.MISSING_ELEMENT.getLocalisedValue(qName,
                                    MainXmlState.search_path.toString(),
                                    MainXmlState.search_path.toString());
                            throw new SAXException(MainXmlParser.msg);
                        }
                        MainXmlParser.searchPaths.add(new SearchPath(MainXmlParser.thisTagOS, MainXmlParser.thisTagPath));
                        MainXmlParser.thisTagOS = null;
                        MainXmlParser.thisTagPath = null;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            switch (this.fsmState)
            {
                case search_path:
                    // Text is taken only while inside search_path, and it is appended to any
                    // earlier text for the same entry.
                    MainXmlParser.thisTagPath = MainXmlParser.thisTagPath == null ? new String(ch, start, length)
                            : MainXmlParser.thisTagPath + new String(ch, start, length);
                    break;
                default:
                    break;
            }
            super.characters(ch, start, length);
        }
    }

    /**
     * SearchPath class.
     */
    public static class SearchPath
    {

        private final String m_OS;
        private final String m_Path;

        /**
         * Create new SearchPath instance to represent a single rddi configuration search path.
         *
         * @param os the operating system the path is valid for
         * @param path the search path to use for RDDI configuration resolution
         */
        public SearchPath(String os, String path)
        {
            this.m_OS = os;
            this.m_Path = path;
        }

        /**
         * Return the operating system.
         *
         * @return the String
         */
        String getOS()
        {
            return this.m_OS;
        }

        /**
         * Return the resolved path name.
         *
         * @return the String
         */
        String getPath()
        {
            return this.m_Path;
        }
    }

    /**
     * Parse state and results are static. Only one parse may run at a time, and each parse
     * replaces the previous results.
     */
    private static String thisTagOS = null;
    private static String thisTagPath = null;
    private static String msg = null;

    static List<SearchPath> searchPaths = new LinkedList<SearchPath>();

    /**
     * Parse the XML data within the provided input file, and set up a list of search path objects which represent each
     * entry inside the search path list of the main XML file
     *
     * @param inputFile the main XML input file to parse
     * @return true if parsing was successful.
     */
    public static boolean parse(File inputFile)
    {
        // Asks for the JDK's bundled Xerces factory by class name. Any parser, XML or I/O failure
        // makes parse return false, and entries accepted before the failure stay in searchPaths.
        SAXParserFactory spf = SAXParserFactory.newInstance(
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null); //$NON-NLS-1$
        spf.setNamespaceAware(true);
        spf.setValidating(false);

        DefaultHandler h = new MainXmlHandler();
        // Cleared so that an earlier error is not reported for this run. Failures not raised by
        // the handler leave it null.
        MainXmlParser.msg = null;

        MainXmlParser.searchPaths.clear();
        MainXmlParser.thisTagOS = null;
        MainXmlParser.thisTagPath = null;

        boolean succeeded = true;
        try
        {
            // Do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            SAXParser sp = spf.newSAXParser();
            sp.parse(inputFile, h);
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Get the error message of the last parse.
     *
     * @return the error message of the last parse.
     */
    public static String getLastError()
    {
        // A message gains a trailing full stop, so "X" becomes "X."; null stays null.
        return MainXmlParser.msg == null ? MainXmlParser.msg : new StringBuilder(MainXmlParser.msg).append('.')
                .toString();
    }

    /**
     * Get the search path list sequence obtained from the last main.xml parse operation
     *
     * @return the search path list sequence obtained from the last main.xml parse operation
     */
    public static List<SearchPath> getSearchPaths()
    {
        // Returns the live list, which the next parse clears and refills.
        return MainXmlParser.searchPaths;
    }

    /**
     * Example: os.name "Windows 10" with os.arch "amd64" gives "windows.amd64".
     */
    public static final String OS_QUALIFIER = new StringBuilder(getOSName()).append(".").append( //$NON-NLS-1$
            System.getProperty("os.arch")).toString().toLowerCase(); //$NON-NLS-1$

    private static String getOSName()
    {
        String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
        int spacePos = os.indexOf(' ');

        // Keeps only the first word. A name with no space, or one that starts with a space, is
        // kept whole.
        return spacePos > 0 ? os.substring(0, spacePos) : os;
    }

    /**
     * Get the qualified OS search path for the current OS, or null if the search path list is empty.
     *
     * @throws ConfigDatabaseException if search paths exist but none of them matches the current operating
     *             system.
     */
    public static String getCurrentOSSearchPath() throws ConfigDatabaseException
    {
        // look first for os.arch entry
        for (SearchPath searchPath : MainXmlParser.searchPaths)
        {
            // The comparison is case-sensitive against lower-case values, so os attributes must be
            // written in lower case. A full name.arch match wins over a name-only match, even when
            // it appears later in the list.
            if (searchPath.getOS().equals(MainXmlParser.OS_QUALIFIER))
            {
                return searchPath.getPath();
            }
        }

        // look for os name match only
        String osStr = getOSName();
        for (SearchPath searchPath : MainXmlParser.searchPaths)
        {
            if (searchPath.getOS().equals(osStr))
            {
                return searchPath.getPath();
            }
        }

        // if there are no search paths then return null
        if (MainXmlParser.searchPaths.size() == 0)
        {
            // An empty list gives null rather than an exception.
            return null;
        }

        // otherwise throw an error for unsupported platform
        throw new ConfigDatabaseException(com.belbelio.debug.configdatabase.Messages.CURRENT_OPERATING_SYSTEM_NOT_SUPPORTED.format(OS_QUALIFIER));
    }
}
