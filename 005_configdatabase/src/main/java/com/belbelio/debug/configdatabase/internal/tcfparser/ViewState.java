/*
 * Handles the scope of a view element in the TCF SAX parse: it hands each group_view child to a
 * new GroupViewState on the context stack and ignores text.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

class ViewState extends TCFParserState {


	ViewState(StateContext context, Attributes attributes) {
		super(context);
	}

	@Override
	void startElement(String qName, Attributes attributes) {
		if (qName.equals(Elements.group_view.toString())) {
			context.pushState(new GroupViewState(context, attributes));
		} else {
			// Elements other than group_view go to the base state's handling.
			super.startElement(qName, attributes);
		}
	}
	@Override
	void endElement(String qName) {
		// Only the closing view tag pops this state, so end tags with other names leave it on the
		// stack.
		if (qName.equals(getXMLElementName())) {
			context.popState();
		}
	}

	@Override
	void characters(char[] ch, int start, int length) {
		// ignore all characters in view state
	}

	@Override
	public String getXMLElementName() {
		return Elements.view.toString();
	}
}
