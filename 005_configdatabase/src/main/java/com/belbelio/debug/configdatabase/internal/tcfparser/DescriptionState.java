package com.belbelio.debug.configdatabase.internal.tcfparser;

/*
 * Example use in part file:
 *  <bitField lsb="17" msb="17" name="NSFm" access="RW">
 *      <description><![CDATA[NS setting for fault handling.]]></description>
 *      <gui_name>NSFm</gui_name>
 *      <valueDefinitionSlot val="0">
 *        <definition fd="0" lsb="17" msb="17">x</definition>
 */
class DescriptionState extends TCFParserState
{

    public DescriptionState(StateContext context)
    {
        super(context);
        // Text can be split across several characters() calls, CDATA included, so a new buffer is
        // started here and appended to until the end tag.
        context.startNewString();
    }

    @Override
    void endElement(String qName)
    {
        if (qName.equals(getXMLElementName()))
        {
            context.popState();
            context.saveDescription();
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
        return Elements.description.toString();
    }

}
