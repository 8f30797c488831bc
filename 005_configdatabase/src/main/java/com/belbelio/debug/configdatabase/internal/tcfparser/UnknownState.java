package com.belbelio.debug.configdatabase.internal.tcfparser;

/**
 * This state covers the scope of an unknown XML element,
 * ignoring its content.
 *
 */
class UnknownState extends TCFParserState {

	public UnknownState(StateContext context) {
		super(context);
	}

	// leave this state once an end element is seen
	@Override
	void endElement(String qName) {
		// Pops on the first end element seen, without checking its name.
		context.popState();
	}

	// ignore all character elements in the state
	@Override
	void characters(char[] ch, int start, int length) {
	}

	@Override
	public String getXMLElementName() {
		// No element name is associated with this state.
		return null;
	}
}
