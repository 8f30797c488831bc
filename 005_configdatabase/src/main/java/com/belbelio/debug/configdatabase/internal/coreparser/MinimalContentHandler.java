package com.belbelio.debug.configdatabase.internal.coreparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This interface is very similar to the  org.xml.sax.ContentHandler interface with the
 * difference being that the startElement and endElement methods may return different content
 * handlers
 */
public interface MinimalContentHandler
{
	/**
	 * Signals the start of an element
	 * 
	 * @param uri '' if the parser does no namespace processing
	 * @param localName The local name, or the empty string if namespace processing is not being performed
	 * @param qName The qualified name, or the empty string if qualified names are not available
	 * @param attributes The attributes attached to the element
	 * @return The MinimalContentHandler to use to parse the content of this element
	 */
	abstract MinimalContentHandler startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException;
	
	/**
	 * Signals the end of element
	 * 
	 * @param uri '' if the parser does no namespace processing
	 * @param localName The local name, or the empty string if namespace processing is not being performed
	 * @param qName The qualified name, or the empty string if qualified names are not available
	 * @return The MinimalContentHandler to use to parse the content of the parent element
	 */
	abstract MinimalContentHandler endElement(String uri, String localName, String qName) throws SAXException;
	
	/**
	 * Called with the character data of an element
	 * @param ch chars
	 * @param start start mark
	 * @param length length of chars
	 * @throws SAXException
	 */
	abstract void characters (char ch[], int start, int length) throws SAXException;
}
