/*
 * Builds one memory region from a memory element during SAX parsing. The constructor checks the
 * required attributes and passes the trustzone world, region bounds and region ID to the shared
 * StateContext. The state then stays on the context's stack while nested gui_name and description
 * elements push their own states. The region is saved and this state popped only when the closing
 * memory tag arrives.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.parser.Messages;

import org.xml.sax.Attributes;

public class MemoryState extends TCFParserState
{
	
	public MemoryState(final StateContext context, final Attributes atts) throws ConfigDatabaseException
	{
		super(context);
		
		String regionName = atts.getValue(AttributeNames.name.toString());
		String offsetAddress = atts.getValue(AttributeNames.offset.toString());
		String size = atts.getValue(AttributeNames.size.toString());
		
		// name, offset and size are all required; the first one found missing aborts parsing with
		// an exception naming that attribute and the memory element.
		if (regionName == null)
		{
			throw new ConfigDatabaseException(Messages.MISSING_ATTRIBUTE.format(AttributeNames.name.toString(), Elements.memory.toString()));
		}
		
		if (offsetAddress == null)
		{
			throw new ConfigDatabaseException(Messages.MISSING_ATTRIBUTE.format(AttributeNames.offset.toString(), Elements.memory.toString()));
		}
		if (size == null)
		{
			throw new ConfigDatabaseException(Messages.MISSING_ATTRIBUTE.format(AttributeNames.size.toString(), Elements.memory.toString()));
		}
		
		// The world is set on the context before the region is created, and the region ID only
		// after it.
		context.setTrustzoneWorld(getTrustzoneWorld(atts));
		
		createRegion(context, atts, offsetAddress, size);
		
		context.setMemoryRegionID(regionName);
	}

	/**
	 * Without base_addr the region is created from offset and size alone; with it, base_addr is
	 * passed as an extra first argument.
	 */
	private void createRegion(final StateContext context, final Attributes atts, String offsetAddress, String size) {
		String base = atts.getValue(AttributeNames.base_addr.toString());
		if (base == null)
		{
			context.createRegion(offsetAddress, size);
		}
		else
		{
			context.createRegion(base, offsetAddress, size);
		}
	}

	private TrustzoneWorld getTrustzoneWorld(Attributes attributes) {
		// tz_world is optional and defaults to Current when absent; a present value goes to
		// TrustzoneWorld.parseString.
		TrustzoneWorld world = TrustzoneWorld.Current;
		String worldId = attributes.getValue(AttributeNames.tz_world.toString());
		if (worldId != null)
		{
			world = TrustzoneWorld.parseString(worldId);
		}
		return world;
	}
	
	void startElement(String qName, Attributes attributes) 
	{
		if (qName.equals(Elements.gui_name.toString())) {
			context.pushState(new GuiNameState(context));
		}
		
		else if (qName.equals(Elements.description.toString()))
		{
			context.pushState(new DescriptionState(context));
		}
		
		else
		{
			super.startElement(qName, attributes);
		}
		
	}
	
	void endElement(String qName)
	{
		// End tags other than memory are ignored here.
		if (qName.equals(getXMLElementName()))
		{
			context.saveRegion();
			context.popState();
		}
		
	}
	
	void characters(char[] ch, int start, int length)
	{
		
	}
	

	public String getXMLElementName() {
		return Elements.memory.toString();
	}

}
