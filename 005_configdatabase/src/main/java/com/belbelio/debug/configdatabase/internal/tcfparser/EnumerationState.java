/*
 * Handles an enumeration element. Constructing it starts a new enumeration under the given id in
 * the shared context. Each enumItem child adds its name and number as a value and then pushes an
 * item state for its GUI name. The closing tag pops this state and saves the enumeration. Values
 * given in a values attribute are set by the state that creates this one, not here.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

/**
 * element <enumeration
 *        id="mask.bits.values"
 *        name="mask.bits.values"
 *        values="0=Radio transmission,1=Master OTG,2=Slave OTG,3=Radio reception"
 *        toFile="false">
 *
 * or:                        
 * <code>
 *      <enumeration name="W1" values="11010=0x11010,11011=0x11011,11100=0x11100,11101=0x11101,Reset state (AIRCR)=0xFA050000">
 * <code>
 *
 * or:
 * <code>
 *      <enumeration
 *            name="card_status"
 *            toFile="false">
 *         <enumItem name="Board Status" number="0" >
 *            <gui_name>Board Status</gui_name>
 *         </enumItem>
 * <code>
 */

class EnumerationState extends TCFParserState
{

    public EnumerationState(StateContext context, String id)
    {
        super(context);
        context.createEnumeration(id);    
    }

    @Override
    void startElement(String qName, Attributes attributes)
    {    
        if (qName.equals(Elements.enumItem.toString())) 
        {
            String name = attributes.getValue(AttributeNames.name.toString());
            String value = attributes.getValue(AttributeNames.number.toString());
            // The value is added before the item state is pushed, so the item's gui_name applies
            // to it; a name or number attribute that is absent comes through as null.
            context.addEnumerationValue(name, value);
            context.pushState(new EnumerationItemState(context));
        } 
        else 
        {
            super.startElement(qName, attributes);
        }
    }

	@Override
    void endElement(String qName)
    {
        if (qName.equals(getXMLElementName()))
        {
            context.popState();
            context.saveEnumeration();
        }
    }

    @Override
    void characters(char[] ch, int start, int length)
    {   
    }
    
    @Override
    public String getXMLElementName()
    {
        return Elements.enumeration.toString();
    } 
}
