/*
 * Marks the scope of a category element: it collects no data, ignores its text, and pops itself
 * only on the matching category end tag, while child elements go to the base handler.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

/*
* Example use in board.xml:
*        <category group="System control space (SCS)">
*/
class CategoryState extends TCFParserState
{

    public CategoryState(StateContext context)
    {
        super(context);
    }

    @Override
    void endElement(String qName)
    {
        if (qName.equals(getXMLElementName()))
        {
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
        return Elements.category.toString();
    }

}
