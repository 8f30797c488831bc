package com.belbelio.debug.configdatabase.internal.parser;

import org.xml.sax.SAXParseException;

/**
 * Declaring ordinal() lets enum constants implement this directly. getValueOf maps an element name
 * to its processor.
 */
public interface ElementProcessor
{
    /**
     * @return an ordinal value representing the position of the enum value in its enum declaration, where the
     *         initial value is assigned an ordinal of zero, and values are not compared to a base value,
     *         as with C-style enumerations.
     */
    int ordinal();

    void processTree(XMLNode node, IPlatformElementFactory builder) throws SAXParseException;

    ElementProcessor getValueOf(String element);
}
