package com.belbelio.debug.configdatabase.internal.tcfparser;

/*
 * Example use in part file:
 *  <enumItem name="TS" number="2">
 *      <gui_name>1: [T][S]</gui_name>
 *  </enumItem>           
 
 *	or <bitField lsb="17" msb="17" name="NSFm" access="RW">
 *  	<description><![CDATA[NS setting for fault handling.]]></description>
 *  	<gui_name>NSFm</gui_name>
 *  	<valueDefinitionSlot val="0">
 *    	<definition fd="0" lsb="17" msb="17">x</definition>
 * or:
 * <peripheral name="L1P_MMRs" group="C66x:_L1P_MMRs" ...
 *     <gui_name>L1 Program Cache (L1P) Memory-Mapped Registers </gui_name> [Note no CDATA]
 *
 */
class GuiNameState extends TCFParserState
{
	public GuiNameState(StateContext context)
	{
		super(context);
		// gui_name text may be plain or CDATA and may arrive in pieces, so a fresh buffer is
		// started and appended to until the end tag.
		context.startNewString();
	}
	
	@Override
	void endElement(String qName)
	{
		if (qName.equals(getXMLElementName()))
		{
			context.popState();
			context.saveGuiName();
		}
	}
	
	@Override
	void characters(char[] ch, int start, int length)
	{
		context.addCharsToString(ch, start, length);
	}
	
	@Override
	public String getXMLElementName()
	{
		return Elements.gui_name.toString();
	}
	
}
