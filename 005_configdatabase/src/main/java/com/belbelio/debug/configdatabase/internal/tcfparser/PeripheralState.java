/*
 * Handles a peripheral element. Constructing it asks the context to create a peripheral. Nested
 * gui_name and description elements get their own states. Each register element pushes a
 * RegisterState and passes that register's attributes to the context. The closing peripheral tag
 * saves the peripheral and pops this state.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

class PeripheralState extends TCFParserState
{

	public PeripheralState(StateContext context)
	{
		super(context);
		context.createPeripheral();
	}
	
	void startElement(String qName, Attributes attributes) 
	{
		if (qName.equals(Elements.gui_name.toString())) 
		{
			context.pushState(new GuiNameState(context));
			return;
		}
		else if (qName.equals(Elements.description.toString()))
		{
			context.pushState(new DescriptionState(context));
		}
		
		else if (qName.equals(Elements.register.toString()))
		{
			// RegisterState's constructor calls context.createRegister, so that runs before the
			// setters below. The raw attribute strings are handed over unparsed and may be null.
			context.pushState(new RegisterState(context));
			context.setRegisterID(attributes.getValue(AttributeNames.name.toString()));
			context.setRegisterSize(attributes.getValue(AttributeNames.size.toString()));
			context.setRegisterAccess(attributes.getValue(AttributeNames.access.toString()));
			context.setRegisterDisplayFormat(attributes.getValue(AttributeNames.format.toString()));
			context.setRegisterResetValue(attributes.getValue(AttributeNames.reset_value.toString()));
			context.setRegisterResetMask(attributes.getValue(AttributeNames.reset_mask.toString()));
			final String offsetAddress = attributes.getValue(AttributeNames.offset.toString());
			final String baseAddress = attributes.getValue(AttributeNames.base_addr.toString());
			// For example, base_addr="0x4000" and offset="0x10" give base 0x4000 plus offset 0x10
			// in later schema versions, but base 0x10 in schema 0. Without base_addr, the offset
			// becomes the base in every version.
			if (baseAddress != null)
			{
				// With schema version 0 the offset attribute is the full register address and base_addr is ignored;
				// later versions treat base_addr as a separate base address to which the offset is added.
				if (context.getSchemaVersion() != 0)
				{
					context.setRegisterBaseAddress(baseAddress);
					context.setRegisterAddressOffset(offsetAddress);
				}
				else
				{
					context.setRegisterBaseAddress(offsetAddress);
				}
			}
			else
			{
				context.setRegisterBaseAddress(offsetAddress);
			}
		}
		else
		{
			super.startElement(qName, attributes);
		}
	}
	
	void endElement(String qName)
	{
		if (qName.equals(this.getXMLElementName()))
		{
			context.savePeripheral();
			context.popState();
		}
		
	}
	
	void characters(char[] ch, int start, int length)
	{
		
	}
	
	public String getXMLElementName() 
	{
		return Elements.peripheral.toString();
	}

}
