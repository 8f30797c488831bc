package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.internal.parser.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;

import org.xml.sax.Attributes;

class InitialState extends TCFParserState
{
	private static Log m_log = LogFactory.getLog(InitialState.class);

	private static final String SCHEMA_LOCATION_ATTRIBUTE = "schemaLocation"; //$NON-NLS-1$

	private static final String SCHEMA_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$

	public InitialState(StateContext context)
	{
		super(context);
	}

	@Override
	void startElement(String qName, Attributes attributes)
	{
		if (qName.equals(Elements.boards.toString()))
		{
			// only interested in the version of the schema NOCS uses to
			// describe TCF files
			String schemaLocation = attributes.getValue(SCHEMA_INSTANCE_URI, SCHEMA_LOCATION_ATTRIBUTE);
			if (schemaLocation != null)
			{
				// Set only when the attribute is present; otherwise the context keeps its own
				// schema version. A version of 0 stops BoardState resolving base_addr as a region
				// name.
				context.setSchemaVersion(getSchemaVersion(schemaLocation));
			}
			context.pushState(new BoardsState(context));
		}
		else
		{
			super.startElement(qName, attributes);
		}
	}

	/**
	 * Takes the version from the last path segment, e.g. "NoCSTCF-3.xsd" gives 3, while
	 * "NoCSTCF.xsd" or a non-numeric suffix such as "-x" gives 0. A name without ".xsd" logs a
	 * warning and gives 0.
	 */
	int getSchemaVersion(String schemaLocation)
	{
		int schemaVersion = 0;

		if (schemaLocation == null || schemaLocation.isEmpty())
		{
			m_log.warn(Messages.TCF_MISSING_SCHEMA.format(schemaLocation));
			return schemaVersion;
		}

		// Construct *File* path object
		File schemaFile = new File(schemaLocation);
		String fileName;

		// The name can either be NoCSTCF.xsd or
		// something like NoCSTCF-3.xsd
		fileName = schemaFile.getName();

		// Let's look for the substring -%d.xsd
		int extensionIndex = fileName.lastIndexOf(".xsd"); //$NON-NLS-1$
		if (extensionIndex != -1)
		{
			fileName = fileName.substring(0, extensionIndex); // Strip .xsd
			// fileName is now NoCSTCF or NoCSTCF-2
			int possibleVersionIndex = fileName.lastIndexOf('-');
			if (possibleVersionIndex != -1)
			{
				try
				{
					schemaVersion = Integer.parseInt(fileName.substring(possibleVersionIndex + 1));
				}
				catch (NumberFormatException e_unused)
				{
				}
			}
		}
		else
		{
			m_log.warn(Messages.TCF_SCHEMA_IS_MISSING_XSDEXTENSION.format(schemaLocation));
		}
		return schemaVersion;
	}

	/**
	 * The initial state is never popped.
	 */
	@Override
	void endElement(String qName)
	{
	}

	@Override
	void characters(char[] ch, int start, int length)
	{
	}

	@Override
	public String getXMLElementName()
	{
		return Elements.prelude.toString();
	}

}
