/*
 * Handles a register element, and constructing it creates the register on the context. Each
 * bitField child pushes a BitFieldState and sets the field's name, its optional bit bounds and its
 * enumeration ID. gui_name and description children get their own states.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

class RegisterState extends TCFParserState
{

	public RegisterState(StateContext context)
	{
		super(context);
		context.createRegister();
	}
	
	
	void startElement(String qName, Attributes attributes) 
	{
		if (qName.equals(Elements.bitField.toString()))
		{
			context.pushState(new BitFieldState(context));
			context.setRegisterFieldID(attributes.getValue(AttributeNames.name.toString()));
			final String hi = attributes.getValue(AttributeNames.high_bit.toString());
			final String lo = attributes.getValue(AttributeNames.low_bit.toString());
			
			// Bounds are applied only when both are present, and they must be decimal integers or
			// Integer.parseInt throws NumberFormatException. For example, high_bit="7" and
			// low_bit="4" call setUsingOldBitFieldFormat(4, 7), with the low bit first.
			if (hi != null && lo != null)
			{
				final int highValue = Integer.parseInt(hi);
				final int lowValue = Integer.parseInt(lo);
				context.setUsingOldBitFieldFormat(lowValue, highValue);
			}
			
			final String enumID = attributes.getValue(AttributeNames.enumerationId.toString());
			if (enumID != null)
			{
				context.setRegisterFieldEnum(enumID);
			}
		}
		
		else if (qName.equals(Elements.gui_name.toString())) 
		{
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
		// Unlike the peripheral and memory states, this one pops its state before saving.
		if (qName.equals(this.getXMLElementName()))
		{
			context.popState();
			context.saveRegister();
		}
		
	}
	
	void characters(char[] ch, int start, int length)
	{
		
	}
	
	public String getXMLElementName() 
	{
		return Elements.register.toString();
	}

}
