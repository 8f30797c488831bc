/*
 * Compiles a platform XML database into a compact binary record stream, and reads such a stream
 * back as element, attribute and text events. The static compile methods store the input's
 * checksum in the shared md5sum field, optionally expand includes into a temporary XML file, then
 * SAX-parse the XML through SAXAddapter. SAXAddapter maps names to processor enum constants and
 * forwards them to BinFileWriter. At the close of platform_data it adds checksum and
 * parser-version elements. A BinParser instance loads a binary file into a little-endian buffer
 * and replays its records to a BinaryDefaultHandler, keeping an element stack because end records
 * carry no element id.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.parser.version_0.DBAttributes;
import com.belbelio.debug.configdatabase.internal.parser.version_0.DBElements;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.Tuple;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances read a compiled file; the static members write one.
 */
public class BinParser {
    /**
     * Computed with String.hashCode over the attribute UID followed by the element UID, so a
     * change to either UID changes it; SAXAddapter emits it as the parser_version text.
     */
    private static final int parserHash; //used to remember checksum-according-to-parser
    static {
        // derived from the element and attribute UIDs of this parser
        parserHash = (String.valueOf(DBAttributes.UID) + DBElements.UID).hashCode();
    }
    public static int getCurrentParserVersionNumber() {
        return parserHash;
    }

    /**
     * Static state shared by every compile call and every SAXAddapter in the JVM: compile sets it
     * before parsing, and SAXAddapter.endElement reads it. While it is null, no checksum or
     * version element is added.
     */
    private static BigInteger md5sum;

    /**
     * With preprocess false, rootDirectories and validate are ignored and the input is compiled
     * directly. Returns the collected warning log, or null when nothing was logged.
     */
    public static String compile(File inputFile, String outputFile,boolean preprocess,boolean validate,List<File> rootDirectories) throws SAXException, FileNotFoundException, IOException, ParserConfigurationException, ConfigDatabaseException {
        // Compute the checksum of the input to detect file changes
        md5sum = computeMD5(inputFile);

        String parseLog = null;
        if(preprocess) {
        	File platformsDatabaseRoot = inputFile;
        	for(int i=0; i<4 && platformsDatabaseRoot != null ; i++ ) {
        		//walk up to the root of the platforms database ensuring the input is in the list of root directories
        		platformsDatabaseRoot = platformsDatabaseRoot.getParentFile();
        	}
        	// Example: roots [/x, /db, /y] with /db found at index 1 gives the sublist [/db, /y],
        	// so directories listed before the database root are not searched. A null list gives
        	// -1 and is passed on as null.
        	int indexOfPlatformsRoot = rootDirectories == null ? -1 : rootDirectories.indexOf(platformsDatabaseRoot);
        	if ( indexOfPlatformsRoot == -1 ) {
        		//database root not among the root dirs, so search ALL root dirs.
        		parseLog = parseUsingIncludingParser(inputFile,outputFile,validate,rootDirectories);
        	} else {
               parseLog = parseUsingIncludingParser(inputFile,outputFile,validate,rootDirectories.subList(indexOfPlatformsRoot, rootDirectories.size()));
        	}
        } else {
        	parseLog = parseUsingOriginalParser(inputFile, outputFile);
        }
        return parseLog;
    }

	private static String parseUsingIncludingParser(File inputFile, String outputFile,boolean validate,List<File> rootDirectories) throws SAXException, IOException, FileNotFoundException, SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException, ConfigDatabaseException {
        // Names the JDK's built-in Xerces factory rather than using service lookup. The
        // Xerces-specific load-external-dtd feature set in disableExternalEntities must be
        // recognized by the factory, or setFeature throws.
        SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
        spf.setNamespaceAware(true);
        spf.setValidating(validate);
        // Features must be set before newSAXParser, because a factory's settings apply only to
        // parsers it creates afterwards.
        disableExternalEntities(spf);

    	File schema = new File(inputFile, "..");
        schema = new File(inputFile, "..");
        schema = new File(inputFile, "..");
        schema = new File(inputFile, "Schemas");
        schema = new File(inputFile, "platform_data.xsd");

        SAXParser sp = spf.newSAXParser();
        if ( schema.exists() ) {
        	sp.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", schema);
        }

        //create temporary file for partial parsing stuff
        File tmpFile = File.createTempFile("tmp_"+inputFile.getName(), ".xml");

        String result;
        try {
            //
            // 1) Using the pre-processing parser, fill-in all included files and write out processed XML to a temp file
            //
            Writer writer = new FileWriter(tmpFile);
            try {
	        	InputSource src = new InputSource(inputFile.toURI().toString());

	        	// Writes the fully included XML text into tmpFile through writer.
	        	performInclusions(sp,rootDirectories,src,writer);

	        	// close before reading the temp file back in
	        	writer.close();

	        	//
	            // 2) Now that we have the fully assembled XML of interest we must parse it in a separate step
	        	//    This is BECAUSE we have a binary stream encoder that is deeply tied to the SAX handling methods
	            //

	            // write it to outputFile
	        	BinFileWriter bfw = new BinFileWriter(outputFile);
	        	try {
	        		// The adapter reads the document version from the assembled temp file, not the
	        		// original input.
	        		SAXAddapter sa = new SAXAddapter(bfw, tmpFile);
	        		// The same SAXParser is reused for the second pass, so the schema source and
	        		// validation settings apply to the assembled XML too.
	        		result = nonValidatingParse(sp, tmpFile, sa);
	        	} finally {
	        		bfw.closeStream();
	        	}
            } finally {
            	writer.close();
            }
        } finally {
            //
            // 3) Finally, remove any temporary files.
            //
            if (!tmpFile.delete()) {
            	// If immediate deletion fails, the file is removed when the JVM exits.
            	tmpFile.deleteOnExit();
            }
        }

       return result;
	}

	private static String parseUsingOriginalParser(File inputFile, String outputFile)
			throws ConfigDatabaseException, IOException, FileNotFoundException,
			SAXException, ParserConfigurationException {
		// Use the default (non-validating) parser
        SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
        spf.setNamespaceAware(true);
        disableExternalEntities(spf);

        SAXParser sp = spf.newSAXParser();

        File of = new File(outputFile);
        File parent = of.getParentFile();
        // Creates any missing parent folders of the output. It throws only when they are still
        // missing and mkdirs reports failure.
        if(parent != null && !parent.exists() && !parent.mkdirs()) {
        	throw new ConfigDatabaseException(Messages.FAILED_TO_CREATE_FOLDER_STRUCTURE.format(parent.getCanonicalFile()));
        }

        //Use the binary writer to write a binary stream for the SAXParser handler(DefaultSAXHandler)
        BinFileWriter bfw = new BinFileWriter(of);
        try {
            SAXAddapter sa = new SAXAddapter(bfw, inputFile);

            // Finally, parse the file
            sp.parse(inputFile, sa);
            // endDocument swallows write and close errors, so this call turns any stored failure
            // into a SAXException after the parse returns.
            sa.rethrowEndDocumentFailure();
            return sa.getParserLog();
        } finally {
            bfw.closeStream();
        }
	}

	/**
	 * Turns off expansion of external general and parameter entities and loading of external DTDs
	 * when not validating. Includes are handled by the XInclude filter and its entity resolver
	 * instead.
	 */
	private static void disableExternalEntities(SAXParserFactory spf) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	private static String nonValidatingParse(SAXParser sp, File inputFile, SAXAddapter sa) throws SAXException, IOException {
		// Reads the temp file with the platform default charset, the same one FileWriter used to
		// write it.
		Reader reader = new FileReader(inputFile);
		try {
			InputSource src = new InputSource(reader);

	        sp.parse(src, sa);
	        sa.rethrowEndDocumentFailure();

	        return sa.getParserLog();
		} finally {
			reader.close();
		}
	}

	/**
	 * execute a parse with base inclusions fully performed
	 *
	 * @param sp
	 * @param rootDirectories
	 * @param src
	 * @param writer
	 * @throws SAXException
	 * @throws IOException
	 */
	private static void performInclusions(SAXParser sp,
			List<File> rootDirectories, InputSource src, Writer writer)
			throws SAXException, IOException {
		// Parser events pass through the filter, which looks up included documents with
		// CascadedEntityResolver over the given roots. The filtered content goes to XIncluder,
		// which holds the writer.
		XIncludeFilter filter = new XIncludeFilter();
        XIncluder includer = new XIncluder(writer);
        EntityResolver resolver = new CascadedEntityResolver(rootDirectories);

        filter.setParent(sp.getXMLReader());
        filter.setEntityResolver(resolver);
        filter.setContentHandler(includer);
        filter.parse(src);
	}

    /**
     * Compiles without validation and with no root directories.
     */
    public static String compile(File inputFile, String outputFile, boolean preprocess) throws SAXException, FileNotFoundException, IOException, ParserConfigurationException, ConfigDatabaseException {
        return compile(inputFile, outputFile, preprocess, false);
    }

    /**
     * Passes a null root list, so the preprocess path searches no alternative roots.
     */
    public static String compile(File inputFile, String outputFile, boolean preprocess, boolean validating) throws SAXException, FileNotFoundException, IOException, ParserConfigurationException, ConfigDatabaseException {
    	return compile(inputFile, outputFile, preprocess, validating, null);
    }

    /**
     * Chooses the ConfigDBParser from the document version that PlatformPhase1Parser reads from
     * input. It then loads the whole file into memory for parse.
     */
    public BinParser(File input) throws IOException, ConfigDatabaseException {
        FileInputStream stream = null;

        PlatformPhase1Parser sp = new PlatformPhase1Parser(input);
        sp.parse();

        Tuple<Integer, Integer> version = sp.getDocumentVersion();
        xmlParser = ConfigDBParserFactory.getParser(version);
        try {
            stream = new FileInputStream(input);
            // The buffer is sized from available(), and a single channel read fills it.
            _buff = ByteBuffer.allocate(stream.available());
            stream.getChannel().read(_buff);
            // flip sets the limit to the bytes read and rewinds to 0. Without it, hasRemaining in
            // parse would see only the unfilled tail.
            _buff.flip();
            // Little-endian order matches the low-byte-first output of BinFileWriter.writeLong and
            // writeShort.
            _buff.order(ByteOrder.LITTLE_ENDIAN);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Reads a 4-byte length and then that many bytes, decoded with the platform default charset,
     * as BinFileWriter.writeString encodes them. Example: 02 00 00 00 61 62 gives "ab".
     */
    private String readString() {
        byte[] bytes = new byte[_buff.getInt()];
        _buff.get(bytes);
        return new String(bytes);
    }

    /**
     * Layout after the tag: 4-byte element ordinal, 2-byte attribute count, then for each
     * attribute a 4-byte ordinal and a string. Example: 05 00 00 00 01 00 02 00 00 00 02 00 00 00
     * 61 62 gives element constant 5 with attribute constant 2 set to "ab". Ordinals index the
     * enum constants of the chosen parser's classes.
     */
    private void processStartElement(BinaryDefaultHandler handler) throws SAXException {
        ElementProcessor element = ((ElementProcessor[])xmlParser.getElements().getClass().getEnumConstants())[_buff.getInt()];
        int attributeLength = _buff.getShort();
        Map<AttributeProcessor, String> attributes = new HashMap<AttributeProcessor, String>();
        for (int i = 0; i<attributeLength; i++) {
            AttributeProcessor attrKey = ((AttributeProcessor[])xmlParser.getAttributes().getClass().getEnumConstants())[_buff.getInt()];
            String attrValue = readString();
            attributes.put(attrKey, attrValue);
        }
        handler.startElement(element, attributes);
        // Pushed so that the following end record, which holds only a tag, can name this element.
        _elementStack.push(element);
    }

    /**
     * End records carry no data; the element comes from the stack. An end with nothing open makes
     * pop throw EmptyStackException. Handler failures are appended to parserLog, and reading
     * continues.
     */
    private void processEndElement(BinaryDefaultHandler handler) {
        ElementProcessor element = _elementStack.pop();
        try {
        handler.endElement(element);
        } catch (SAXParseException e) {
        	parserLog.append(e.getLocalizedMessage());
        	parserLog.append('\n');
        } catch (SAXException e) {
        	parserLog.append(e.getLocalizedMessage());
        	parserLog.append('\n');
        } catch (Exception e) {
        	parserLog.append(e.getLocalizedMessage());
        	parserLog.append('\n');
        }
    }

    private void processChars(BinaryDefaultHandler handler) throws SAXException {
        String chars = readString();
        handler.characters(chars);
    }

    /**
     * Each record begins with one tag byte. An unknown tag aborts the read with a
     * corrupted-database error; a truncated record makes the buffer throw
     * BufferUnderflowException.
     */
    private void processNextRecord(BinaryDefaultHandler handler) throws SAXException {
        switch (_buff.get()) {
            case START_ELEMENT:
                processStartElement(handler);
                break;
            case END_ELEMENT:
                processEndElement(handler);
                break;
            case CHARS:
                processChars(handler);
                break;
            default:
            	throw new SAXParseException(Messages.CORRUPTED_DATABASE_FILE.getLocalisedValue(),null);
        }
    }

    /**
     * Replays every record from the current buffer position to its limit. The buffer is not
     * rewound, so a second call on the same instance sees nothing.
     */
    public void parse(BinaryDefaultHandler handler) throws SAXException {
        while (_buff.hasRemaining()) {
            processNextRecord(handler);
        }
    }

    private ByteBuffer _buff;
    private Stack<ElementProcessor> _elementStack = new Stack<ElementProcessor>();
    /**
     * Chosen in the constructor; its enum classes decode the stored ordinals.
     */
    ConfigDBParser<? extends ElementProcessor, ? extends AttributeProcessor> xmlParser;
    /**
     * Collects handler failures from end records; see getParserLog.
     */
    private StringBuilder parserLog = new StringBuilder();

    /**
     * Tag bytes that start each record; the writer and reader must agree on them.
     */
    static final int START_ELEMENT = 1;
    static final int END_ELEMENT = 2;
    static final int CHARS = 3;

    /**
     * Encodes events as the records decoded by processNextRecord. It writes through a buffered
     * stream that is closed by endDocument or closeStream.
     */
    static class BinFileWriter implements BinaryDefaultHandler {
        @Override
        public void startElement(ElementProcessor element, Map<AttributeProcessor, String> attributes) throws SAXException {
            try {
                writeByte(START_ELEMENT);
                // Stores ordinals, so a compiled file only decodes correctly against the same enum
                // constant order. The parser_version value exists to detect a change there.
                writeLong(element.ordinal());
                // Only the low 16 bits of the count are written.
                writeShort(attributes.size());
                for (Map.Entry<AttributeProcessor, String> attribute : attributes.entrySet()) {
                    writeLong(attribute.getKey().ordinal());
                    writeString(attribute.getValue());
                }
            } catch (IOException e) {
                throw new SAXParseException("Error writing to output file", null, e);
            }

        }

        @Override
        public void endElement(ElementProcessor element) throws SAXException {
            try {
                writeByte(END_ELEMENT);
            } catch (IOException e) {
                throw new SAXParseException("Error writing to output file", null, e);
            }

        }

        @Override
        public void characters(String charData) throws SAXException {
            // Whitespace-only text is dropped; text with content is written unchanged, surrounding
            // whitespace included.
            if (charData.trim().length() > 0) {
                try {
                    writeByte(CHARS);
                    writeString(charData);
                } catch (IOException e) {
                    throw new SAXParseException("Error writing to output file", null, e);
                }
            }
        }

        @Override
        public void endDocument() throws SAXException, IOException {
            closeStream();
        }

        public BinFileWriter(File outputFile) throws FileNotFoundException {
            _stream = new BufferedOutputStream(new FileOutputStream(outputFile));
        }

        public BinFileWriter(String outputFileName) throws FileNotFoundException {
            _stream = new BufferedOutputStream(new FileOutputStream(outputFileName));

        }

        private void writeByte(int b) throws IOException {
            _stream.write(b);
        }

        /**
         * Two bytes, low byte first. Example: 300 (0x012C) gives 2C 01.
         */
        private void writeShort(int s) throws IOException {
            _stream.write(s & 0xFF);
            _stream.write((s >>> 8) & 0xFF);
        }

        /**
         * Four bytes, low byte first. Example: 0x01020304 gives 04 03 02 01, which getInt reads
         * back in little-endian order.
         */
        private void writeLong(int s) throws IOException {
            _stream.write(s & 0xFF);
            _stream.write((s >>> 8) & 0xFF);
            _stream.write((s >>> 16) & 0xFF);
            _stream.write((s >>> 24) & 0xFF);
        }

        /**
         * The length prefix is the byte count in the default charset, not the character count.
         */
        private void writeString(String s) throws IOException {
            writeLong(s.getBytes().length);
            _stream.write(s.getBytes());
        }

        private void closeStream() throws IOException {
            _stream.close();
        }


        private OutputStream _stream;
    }

    /**
     * Translates SAX events by qualified name into processor constants for a BinaryDefaultHandler.
     * It also gathers warnings, errors and unknown-name notices into a text log.
     */
    public static class SAXAddapter extends DefaultHandler {
    	private static Log m_log = LogFactory.getLog(SAXAddapter.class);

        public SAXAddapter(BinaryDefaultHandler handler, File inputFile) throws ConfigDatabaseException {
        	saxParserLog = new StringBuilder();
        	this.handler = handler;
            inputFileName = inputFile;

            // Reads the version of inputFile up front to pick the name tables used by every later
            // lookup.
            PlatformPhase1Parser sp = new PlatformPhase1Parser(inputFile);
            sp.parse();

            Tuple<Integer, Integer> version = sp.getDocumentVersion();
            xmlParser = ConfigDBParserFactory.getParser(version);
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            ElementProcessor element = null;
            try {
            	// Lookups use the qualified name; an unknown name throws IllegalArgumentException
            	// and is logged, not fatal.
            	element = xmlParser.getValueOfElement(name);
            } catch (IllegalArgumentException e) {
            	saxParserLog.append(Messages.WARN_UNKNOWN_ELEMENT.format(new StringBuilder(String.valueOf('\'')).append(name).append('\'').toString(),new StringBuilder(String.valueOf('\'')).append(inputFileName.getAbsolutePath()).append('\'').toString()));
            	saxParserLog.append('\n');
            }

            Map<AttributeProcessor, String> attributeMap = new HashMap<AttributeProcessor, String>();
            for (int i = 0; i<attributes.getLength(); i++) {
            	String attributeName = attributes.getQName(i);
            	try {
            		AttributeProcessor attribute = xmlParser.getValueOfAttribute(attributeName);
            		 attributeMap.put(attribute, attributes.getValue(i));
            	} catch (IllegalArgumentException e) {
                	saxParserLog.append(Messages.WARN_UNKNOWN_ATTRIBUTE.format(new StringBuilder(String.valueOf('\'')).append(attributeName).append('\'').toString(),new StringBuilder(String.valueOf('\'')).append(name).append('\'').toString(),new StringBuilder(String.valueOf('\'')).append(inputFileName.getAbsolutePath()).append('\'').toString()));
                	saxParserLog.append('\n');
            		// Unknown attributes are left out of the attribute map
            	}
            }
            // A null is pushed for unknown elements so each endElement pops its own start. Only
            // known elements reach the handler, which keeps starts and ends balanced in the
            // output. Children of an unknown element are still forwarded.
            if (element != null) {
            	_elementStack.push(element);
            	handler.startElement(element, attributeMap);
            } else {
            	// Don't need the attributes of an unknown element
            	_elementStack.push(null);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // getElements returns one enum constant, so this tests whether the version's element
            // enum is DBElements.
            if ((xmlParser.getElements() instanceof DBElements)) {
                // Adds the two trailer elements inside platform_data, just before its own end.
                if ((localName.equals(DBElements.platform_data.name())) && (md5sum != null)) {
                    handler.startElement(DBElements.source_checksum, new HashMap<AttributeProcessor, String>());
                    // Hexadecimal without leading zeros, since BigInteger.toString drops them.
                    handler.characters(md5sum.toString(16));
                    handler.endElement(DBElements.source_checksum);
                    handler.startElement(DBElements.parser_version, new HashMap<AttributeProcessor, String>());
                    handler.characters(Integer.toString(BinParser.getCurrentParserVersionNumber()));
                    handler.endElement(DBElements.parser_version);
                }
            }
            // Pops for every element, known or not, matching the push in startElement.
            ElementProcessor element = _elementStack.pop();
            if (element != null) {
                handler.endElement(element);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node into several calls; each chunk with non-whitespace
            // content becomes its own CHARS record.
            String charData = new String(ch, start, length);
            if (charData.trim().length() > 0) {
                handler.characters(charData);
            }
        }

        @Override
        public void endDocument() {
            // Failures while closing the output are logged and kept, so compile can report
            // them after the parse.
            try {
                handler.endDocument();
            } catch (SAXException e) {
                m_log.warn(Messages.FAILED_PARSE_XML_TO_END, new Object[] { e });
                // Kept instead of thrown; rethrowEndDocumentFailure surfaces it once the parse
                // returns.
                endDocumentFailure = e;
            } catch (IOException e) {
                m_log.warn(Messages.FAILED_PARSE_XML_TO_END, new Object[] { e });
                endDocumentFailure = e;
            }
        }

        private Exception endDocumentFailure;

        /**
         * Wraps the stored failure, so callers see a SAXException whatever the original type.
         */
        private void rethrowEndDocumentFailure() throws SAXException {
            if (endDocumentFailure != null) {
                throw new SAXException(endDocumentFailure);
            }
        }

        private BinaryDefaultHandler handler;
        Stack<ElementProcessor> _elementStack = new Stack<ElementProcessor>();
        private ConfigDBParser<? extends ElementProcessor, ? extends AttributeProcessor> xmlParser;
        private File inputFileName;

        /**
         * @return the log containing warnings messages for the parse
         */
        public String getParserLog() {
        	// Returns null, not an empty string, when nothing was logged.
        	if (saxParserLog.length() > 0) {
        		return saxParserLog.toString();
        	}
        	return null;
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
        	saxParserLog.append(Messages.SAX_PARSE_LOG_STRING.format(e.getColumnNumber(),e.getLineNumber(),e.getSystemId()).getLocalisedValue());
        	saxParserLog.append('\n');
        	saxParserLog.append(e.getLocalizedMessage());
        	saxParserLog.append('\n');
        	// DefaultHandler.warning does nothing, so the parse continues after logging.
        	super.warning(e);
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
        	saxParserLog.append(Messages.SAX_PARSE_LOG_STRING.format(e.getColumnNumber(),e.getLineNumber(),e.getSystemId()).getLocalisedValue());
        	saxParserLog.append('\n');
        	saxParserLog.append(e.getLocalizedMessage());
        	saxParserLog.append('\n');
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
        	saxParserLog.append(Messages.SAX_PARSE_LOG_STRING.format(e.getColumnNumber(),e.getLineNumber(),e.getSystemId()).getLocalisedValue());
        	saxParserLog.append('\n');
        	saxParserLog.append(e.getLocalizedMessage());
        	saxParserLog.append('\n');
        	// DefaultHandler.fatalError throws the exception, so the parse stops after the entry
        	// is logged.
        	super.fatalError(e);
        }

        StringBuilder saxParserLog;
    }

    /**
     * Computes the md5 checksum of a given file
     * @param file input file
     * @return Computed checksum
     * @throws ConfigDatabaseException
     */
    public static BigInteger computeMD5(File file) throws ConfigDatabaseException
    {
        MessageDigest md = null;
    	InputStream is = null;
        try {
            // Any failure, including a missing algorithm or an unreadable file, is wrapped in
            // ConfigDatabaseException.
            md = MessageDigest.getInstance("MD5");
        	is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
        	int read = 0;
	        // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
	        // never returns 0.
	        while( (read = is.read(buffer)) > 0) {
	            md.update(buffer, 0, read);
	        }
	 		byte[] md5sum = md.digest();
	        // Signum 1 makes the 16 digest bytes a non-negative number even when the top bit is
	        // set.
	        return new BigInteger(1, md5sum);
        } catch (Exception e)         {
        	throw new ConfigDatabaseException(Messages.FAILED_TO_COMPUTE_CHECKSUM.format(file.getAbsolutePath()),e);
        } finally {
        	if(is != null) {
        		try {
					is.close();
				} catch (IOException e) {
					throw new ConfigDatabaseException(Messages.FAILED_TO_COMPUTE_CHECKSUM.format(file.getAbsolutePath()),e);
				}
        	}
        }
    }

	/**
     * @return the log containing warnings messages for the parse
     */
    public String getParserLog() {
    	// Same null-when-empty rule as SAXAddapter.getParserLog.
    	if (parserLog.length() > 0) {
    		return parserLog.toString();
    	}
    	return null;
    }
}
