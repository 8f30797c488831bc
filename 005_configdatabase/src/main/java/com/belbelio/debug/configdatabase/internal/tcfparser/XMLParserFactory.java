package com.belbelio.debug.configdatabase.internal.tcfparser;

import javax.xml.parsers.SAXParserFactory;

/**
 * Forces the XML parser factory to always use the same implementation of Xerces.
 */
class XMLParserFactory {

	static SAXParserFactory newInstance() {
		// use a fixed XML parser implementation
		final String XERCES_PARSER_VERSION = "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";
		// Naming the class skips the provider lookup; a null loader means the context class loader
		// is used.
		SAXParserFactory spf = SAXParserFactory.newInstance(XERCES_PARSER_VERSION, null);
		spf.setNamespaceAware(true);
		// Namespaces are reported, but the document is not checked against a DTD.
		spf.setValidating(false);
		return spf;
	}
}
