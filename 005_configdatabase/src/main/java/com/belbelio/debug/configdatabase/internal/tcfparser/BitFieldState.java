/*
 * Handles a bitField element. Constructing it creates a register field in the shared context, and
 * nested gui_name, description and definition elements push their own text-collecting states,
 * which fill that field. The closing bitField tag pops this state and saves the field. Any other
 * child element goes to the base handler.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

/* Example XML:
<bitField lsb="0" msb="3" name="val1" access="RO">
    <description/>
    <gui_name/>
    <valueDefinitionSlot val="0">
        <definition>Assigns value 0110 to val1</definition>
        <field name="val1" value="011"/>
        <field name="val2" value="1101"/>
    </valueDefinitionSlot>
    <example/>
    <warning/>
</bitField>
*/
class BitFieldState extends TCFParserState
{

    public BitFieldState(StateContext context)
    {
        super(context);
        context.createRegisterField();
    }

    @Override
    void startElement(String qName, Attributes attributes)
    {
        if (qName.equals(Elements.gui_name.toString()))
        {
            context.pushState(new GuiNameState(context));
        }
        else if (qName.equals(Elements.description.toString()))
        {
            context.pushState(new DescriptionState(context));
        }
        else if (qName.equals(Elements.definition.toString()))
        {
            context.pushState(new BitFieldDefinitionState(context));
        }
        else
        {
            super.startElement(qName, attributes);
        }
    }

    @Override
    void endElement(String qName)
    {
        // Only the bitField end tag closes this state; end tags with other names are ignored here.
        if (qName.equals(getXMLElementName()))
        {
            context.popState();
            context.saveRegisterField();
        }
    }

    /**
     * Text directly inside bitField, such as whitespace between children, is discarded.
     */
    @Override
    void characters(char[] ch, int start, int length)
    {
    }

    @Override
    public String getXMLElementName()
    {
        return Elements.bitField.toString();
    }
}
