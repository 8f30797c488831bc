/*
 * Handles a group_view element. Constructing it creates a peripheral group from the id and name
 * attributes, and each group_item child pushes an item state. The closing tag saves the group and
 * then pops this state.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

class GroupViewState extends TCFParserState
{
    
    GroupViewState(StateContext context, Attributes attributes) 
	{
        super(context); 
        context.createPeripheralGroup(attributes.getValue(AttributeNames.id.toString()),
        							  attributes.getValue(AttributeNames.name.toString()));
    }

    @Override
    void startElement(String qName, Attributes attributes) 
	{
        if (qName.equals(Elements.group_item.toString())) 
		{
            context.pushState(new GroupItemState(context, attributes));
        } 
		else 
		{
            // Other children, such as description or views_group, go to the base handler.
            super.startElement(qName, attributes);
        }
    }

	@Override
    void endElement(String qName)
    {
        if (qName.equals(getXMLElementName())) 
		{
            context.savePeripheralGroup();
            context.popState();
        }
    }

    @Override
    void characters(char[] ch, int start, int length)
    {   
    }
    
    @Override
    public String getXMLElementName() 
	{
        return Elements.group_view.toString();
    } 
    
}
