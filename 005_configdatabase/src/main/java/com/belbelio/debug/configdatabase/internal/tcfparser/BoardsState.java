/*
 * Handles the boards root element and lets only the first board element be parsed. The first one
 * pushes a board state and records whether its trustzone attribute equals the Supported mode name.
 * A later board only logs a warning and then, like any other element, goes to the base handler.
 * The closing boards tag pops this state.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import org.xml.sax.Attributes;

class BoardsState extends TCFParserState
{
    private static Log m_log = LogFactory.getLog(BoardsState.class);

    public BoardsState(StateContext context)
    {
        super(context);
    }

    @Override
    void startElement(String qName, Attributes attributes)
    {
        if (qName.equals(Elements.board.toString()))
        {
            if (!context.getBoardParsed())
            {
                context.pushState(new BoardState(context));

                // getIndex returns -1 when the attribute is absent, so a missing trustzone
                // attribute turns TrustZone off instead of reading a null value.
                int attIndex = attributes.getIndex(AttributeNames.trustzone.toString());
                context.setTrustZoneEnabled(attIndex != -1 && attributes.getValue(attIndex).equals(TrustzoneMode.Supported.toString()));
                return;
            }
            else
            {
                m_log.warn(Messages.MULTIPLE_BOARD_DEFINITIONS_NOT_SUPPORTED);
            }
        }
        super.startElement(qName, attributes);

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
        return Elements.boards.toString();
    }
}
