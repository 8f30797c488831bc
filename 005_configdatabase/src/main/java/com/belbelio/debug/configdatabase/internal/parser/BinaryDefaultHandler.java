/*
 * Contract that the binary compiler and BinParser's replay use to pass element, attribute, text
 * and end-of-document events as processor constants.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.SAXException;

interface BinaryDefaultHandler {
	 void startElement(ElementProcessor element, Map<AttributeProcessor, String> attributes) throws SAXException;
	 void endElement(ElementProcessor element) throws SAXException;
	 void characters(String charData) throws SAXException;
	 void endDocument() throws SAXException, IOException;
}
