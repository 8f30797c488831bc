/*
 * Reads summary metadata from a platform XML file with a streaming SAX parse, without reading the
 * whole document. parse() hands a Phase1Handler the same PlatformMetaData object the getters read.
 * The handler records the document type and schema version from a platform_data or
 * platform_extension element, then collects toolkit, taxonomyId, image, description and
 * flash_config text. It aborts the parse at the first element outside that set. Call parse()
 * before the getters; until then they return the defaults: UNKNOWN, version 0.0, empty collections
 * and null strings.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.util.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is implemented as a one pass parser that reads the document 
 * type, schema version and summary metadata (toolkits, taxonomy id, 
 * descriptions, image and flash configuration) of a platform file.
 *
 */
public class PlatformPhase1Parser
{
	/**
	 * UNKNOWN remains when neither platform_data nor platform_extension was seen before the parse
	 * stopped.
	 */
	public enum DocumentType { UNKNOWN, PLATFORM, PLATFORM_EXTENSION };
	
	// ----------------------------------------------------------------------------------------------------------
	// public interface
	// ----------------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor 
	 * Takes the file to parse.
	 * 
	 * @param projectFile
	 */
	public PlatformPhase1Parser(File projectFile)
	{
		// Only records the file; no I/O happens until parse().
		metaData = new PlatformMetaData(projectFile);
	}

	
	/**
	 * Parse the file specified (the projectFile passed in by construction).
	 * 
	 */
	public void parse()
	{
		// Naming a factory class bypasses the usual JAXP implementation lookup and asks for that
		// specific implementation.
		SAXParserFactory factory = SAXParserFactory.newInstance(
				"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", //$NON-NLS-1$
				null);
		// Namespace awareness is needed so that localName is filled in for the element comparisons
		// and so that the xsi:schemaLocation lookup by namespace URI works.
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		
		Phase1Handler handler = new Phase1Handler(metaData);
		FileInputStream inputStream = null;
		
		try
		{		
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			SAXParser parser = factory.newSAXParser();
			inputStream = new FileInputStream(metaData.getPlatformFile());
			// Parsing usually ends early because the handler throws on the first unlisted element.
			// That exception lands in the SAXException catch, so an early stop is a normal outcome
			// and not reported.
			parser.parse(inputStream, handler);
		}
		catch (ParserConfigurationException e)
		{
			;
		}
		catch (SAXException e)
		{
			;
		}
		catch (IOException e)
		{
			;
		}
		finally
		{
			// The handler fills the same PlatformMetaData passed to it, so values collected before
			// an exception survive; this also runs after a configuration failure, keeping the
			// defaults.
			metaData = handler.getMetaData();
			
			// The stream is null when opening the file failed or an earlier step threw.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					;
				}
			}
		}
	}
	

	public DocumentType getDocumentType()
	{
		return(metaData.getDocumentType());
	}

	public Tuple<Integer,Integer> getDocumentVersion()
	{
		return(metaData.getDocumentVersion());
	}
	
	
	public boolean isExtension()
	{
		return(metaData.isExtension());
	}
	
	
	/**
	 * Returns the internal set itself, so a caller's changes show up in later calls; the same
	 * holds for getDescriptions.
	 */
	public Set<String> getToolkits()
	{
		return(metaData.getToolkits());
	}
	
	public String getTaxonomyId()
	{
		return(metaData.getTaxonomyId());
	}
	
	public Map<String,String> getDescriptions()
	{
		return(metaData.getDescriptions());
	}
	
	/**
	 * Null unless an image element with a valid URL was read; getFlashConfig is likewise null
	 * unless a non-empty flash_config was read.
	 */
	public URL getImage()
	{
		return(metaData.getImage());
	}
	
	
	public String getFlashConfig()
	{
		return(metaData.getFlashConfig());
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// internals
	// ----------------------------------------------------------------------------------------------------------
	
	/** Data for the platform type and version and notes file data */
	private static class PlatformMetaData
	{
		PlatformMetaData(File projectFile)
		{
			root = projectFile;
		}
		
		private Set<String>toolkits = new HashSet<String>();
		/**
		 * Defaults kept when no schemaLocation attribute is present or the parse stops before the
		 * root element is handled.
		 */
		private Tuple<Integer,Integer> version = Tuple.getInstance(0, 0);
		private DocumentType dataType = DocumentType.UNKNOWN;
		private String taxonomyId = null;
		private Map<String,String> descriptions = new HashMap<String,String>();
		private URL image = null;
		private String flashConfig;
		
		
		boolean isExtension()
		{
			if(dataType == DocumentType.PLATFORM_EXTENSION)
				return(true);
			else
				return(false);
		}

		void setDocType(DocumentType type)
		{
			this.dataType = type;
		}
		
		void setDocumentVersion(Tuple<Integer,Integer> version)
		{
			this.version = version;
		}

		void addToolkit(String toolkit)
		{
			this.toolkits.add(toolkit);
		}

		File getPlatformFile()
		{
			return this.root;
		}

		Set<String> getToolkits()
		{
			return this.toolkits;
		}

		Tuple<Integer,Integer> getDocumentVersion()
		{
			return this.version;
		}

		DocumentType getDocumentType()
		{
			return(this.dataType);
		}

		public String getTaxonomyId()
		{
			return(this.taxonomyId);
		}

		public Map<String,String> getDescriptions()
		{
			return(this.descriptions);
		}

		public URL getImage()
		{
			return(image);
		}
		
		
		void setFlashConfig(String flash)
		{
			this.flashConfig = flash;
		}
		
		String getFlashConfig()
		{
			return(this.flashConfig);
		}
		
		
		private File root;
	}

	
	/**
	 * SAX2 XML Handler			 
	 */
	static class Phase1Handler extends DefaultHandler
	{
		private static final String SCHEMA_LOCATION_ATTRIBUTE = "schemaLocation"; //$NON-NLS-1$
		private static final String SCHEMA_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
		
		/**
		 * Constant names are compared with each element's local name through toString(), so
		 * renaming one changes which XML elements are accepted.
		 */
		private static enum Elements { platform_data, platform_extension, toolkit, taxonomyId, image, description, flash_config};

		/**
		 * Shared between startElement, characters and endElement. reading is true from the start
		 * of a text element to its end. There is a single buffer, so a nested recognised element
		 * replaces the outer one's text and the outer end tag is then ignored.
		 */
		private boolean reading;
		private StringBuilder buffer;
		private String langCode;


		
		/**
		 * Construct the SAX2 Event Handler
		 * 
		 * @param metaData
		 */
		public Phase1Handler(PlatformMetaData metaData)
		{
			data = metaData;
		}
		
		
		@Override
		public void startElement(String uri,
				String localName,
				String rawName,
				Attributes atts)
		throws SAXException
		{
			// These checks run for any element with these names, not only the document root; each
			// match overwrites the type and, if schemaLocation is present, the version.
			if(localName.equals(Elements.platform_data.toString()) == true)
			{
				data.setDocType(DocumentType.PLATFORM);
				getSchemaVersion(atts);
			}
			else if(localName.equals(Elements.platform_extension.toString()) == true)
			{
				data.setDocType(DocumentType.PLATFORM_EXTENSION);
				getSchemaVersion(atts);
			}
            else if (localName.equals(Elements.toolkit.toString()) == true)
            {
                this.reading = true;
                this.buffer = new StringBuilder();
            }
            else if (localName.equals(Elements.taxonomyId.toString()) == true)
            {
                this.reading = true;
                this.buffer = new StringBuilder();
            }
            else if (localName.equals(Elements.image.toString()) == true)
            {
                this.reading = true;
                this.buffer = new StringBuilder();
            }
            else if (localName.equals(Elements.description.toString()) == true)
            {
                this.reading = true;
                this.buffer = new StringBuilder();
                // Descriptions are keyed by the language attribute, or "en" when absent; a later
                // description in the same language replaces the earlier one.
                this.langCode = atts.getValue("language"); //$NON-NLS-1$
                if(this.langCode == null)
                	this.langCode = "en"; //$NON-NLS-1$
            }
            else if (localName.equals(Elements.flash_config.toString()) == true)
            {
                this.reading = true;
                this.buffer = new StringBuilder();
            }
			else
			{
			    // Any other element stops the parse
				throw new SAXParseException(null,null);
			}
		}


		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (this.reading)
			{
				// SAX may deliver one element's text in several chunks, so each call appends.
				this.buffer.append(ch, start, length);
			}
		}


		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// End tags of elements that did not start a reading, such as the root, are ignored;
			// the flag is cleared first so stray text after this element is not collected.
			if (this.reading)
			{
				this.reading = false;
				String text = this.buffer.toString();
				
				if (localName.equals(Elements.toolkit.toString()) == true)
				{
					// This needs to be of some value
					if(!text.isEmpty())
					{
						// Toolkits are held in a set, so a repeated name is stored once.
						data.addToolkit(this.buffer.toString());
					}
				}
				else if (localName.equals(Elements.taxonomyId.toString()) == true)
				{
					// Taken as read, even when empty; the last taxonomyId element wins.
					data.taxonomyId = text;
				}
				else if (localName.equals(Elements.image.toString()) == true)
				{
					try
					{
						data.image = new URL(text);
					}
					catch (MalformedURLException e)
					{
						// Thrown as a SAXException, which stops the parse like an unknown element,
						// so later elements are not read.
						throw new SAXException(Messages.UNABLE_PARSE_URL.getLocalisedValue(), e);
					}
				}
				else if (localName.equals(Elements.toolkit.toString()) == true)
				{
					data.addToolkit(text);
				}
				else if (localName.equals(Elements.description.toString()) == true)
				{
					data.descriptions.put(this.langCode,  text);
				}
				else if (localName.equals(Elements.flash_config.toString()) == true)
				{
					// This needs to be of some value
					if(!text.isEmpty())
					{
						data.setFlashConfig(text);
					}
				}
			}
		}




		// ----------------------------------------------------------------------------------------------------------
		// internals
		// ----------------------------------------------------------------------------------------------------------
					
		private void getSchemaVersion(Attributes atts)
		{
			// get the schemaLocation attribute to identify the xsd version
			String location = atts.getValue(SCHEMA_INSTANCE_URI, SCHEMA_LOCATION_ATTRIBUTE);
				
			// if schemaLocation specified, then extract the version from the xsd name part
			if(location != null)
			{
				// schemaLocation holds namespace and location pairs separated by spaces; getName
				// keeps only the text after the last path separator. For example, "ns
				// schemas/platform-3_1.xsd" yields "platform-3_1.xsd".
				File inputFile = new File(location);
				String filename = inputFile.getName(); // filename should be: 'platform-#.xsd' or 'platform-#_#.xsd'
				Tuple<Integer,Integer> fileVersion = extractVersionNumber(filename);
				
				data.setDocumentVersion(fileVersion);
			}
		}
		
		/**
		 * Extract the version number from an xsd name of the form
		 * name-major[_minor].xsd, where each number is 0 or up to five
		 * digits without a leading zero.
		 * If the name does not match, or the minor part is missing, the
		 * missing parts default to 0.
		 * 
		 * @param schemaName
		 * @return
		 */
		Tuple<Integer,Integer> extractVersionNumber(String schemaName)
		{
			// matches() requires the whole name to fit the pattern, so "platform-3_1.xsd" gives
			// (3,1), "platform-4.xsd" gives (4,0) and "platform.xsd", which has no dash, gives
			// (0,0).
			Matcher matcher = versionPattern.matcher(schemaName);

			// If the regex works then extract the version numbers, else keep the default 0.0
			Tuple<Integer,Integer> version = Tuple.getInstance(0,0);
			
			if (matcher.matches())
			{
				if ((matcher.group(3) != null) && (!matcher.group(3).isEmpty()))
				{
					// Each group has at most five digits, so parseInt cannot overflow.
					version = Tuple.getInstance(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(3)));
				}
				else
				{
					version = Tuple.getInstance(Integer.parseInt(matcher.group(1)), 0);
				}
			}
			
			return(version);
		}

		
		private static Pattern versionPattern = Pattern.compile(".+-(0|[1-9][0-9]{0,4})((?:_?)(0|[1-9][0-9]{0,4}))?\\.xsd");  //$NON-NLS-1$

		
		public PlatformMetaData getMetaData()
		{
			return data;
		}
		
		
		/**
		 * The same object as the parser's metaData, so it is returned to parse() even when the
		 * parse is aborted.
		 */
		private PlatformMetaData data;
	}

	
	private PlatformMetaData metaData;
}
