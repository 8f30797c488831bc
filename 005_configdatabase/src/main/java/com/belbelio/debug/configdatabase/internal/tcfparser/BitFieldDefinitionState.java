/*
 * Collects the text of a definition element inside a bit field: the constructor starts a fresh
 * string in the shared context, character callbacks append to it, and the matching end tag pops
 * this state and saves the text as the register field definition.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

/* Example XML:
 * <definition fd=\"0\" lsb=\"8\" msb=\"10\">x.x11</definition>"
*/

class BitFieldDefinitionState extends TCFParserState
{
    
    public BitFieldDefinitionState(StateContext context)
    {
        super(context);
        context.startNewString();
    }

    @Override
    void endElement(String qName)
    {
        if (qName.equals(getXMLElementName()))
        {
            context.popState();
            context.saveRegisterFieldDefinition();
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
        return Elements.definition.toString();
    }

}
