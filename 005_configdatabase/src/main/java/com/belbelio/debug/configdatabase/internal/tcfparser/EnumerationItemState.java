/*
 * Handles one enumItem element, whose value the parent enumeration state has already added. A
 * nested gui_name pushes a text-collecting state, other children go to the base handler, and the
 * closing enumItem tag pops this state.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

/**
 * <code>
 *      <enumItem name="Invalid CP9" number="0">
 *          <gui_name>Invalid CP9</gui_name>
 *      </enumItem>
 * <code>
 */
public class EnumerationItemState extends TCFParserState {

	EnumerationItemState(StateContext context) {
		super(context);
	}

	@Override
	void startElement(String qName, Attributes attributes) {
		if (qName.equals(Elements.gui_name.toString())) {
			context.pushState(new GuiNameState(context));
		} else {
			super.startElement(qName, attributes);
		}
	}

	@Override
	void endElement(String qName) {
		if (qName.equals(getXMLElementName())) {
			context.popState();
		}
	}

	@Override
	void characters(char[] ch, int start, int length) {
	}

	@Override
	public String getXMLElementName() {
		return Elements.enumItem.toString();
	}
}
