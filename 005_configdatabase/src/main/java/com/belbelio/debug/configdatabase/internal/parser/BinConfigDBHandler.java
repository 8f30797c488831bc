package com.belbelio.debug.configdatabase.internal.parser;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Handler for binary config database events that builds a tree of
 * <code>XMLNode</code>s and processes each element when it ends
 */
public class BinConfigDBHandler implements BinaryDefaultHandler
{
    XMLNode topNode;

    IPlatformElementFactory platform;

    /**
     * Default constructor that initialises the
     * <code>IPlatformElementFactory</code>
     * 
     * @param newPlatform
     */
    public BinConfigDBHandler(IPlatformElementFactory newPlatform)
    {
        this.platform = newPlatform;
    }

    @Override
    public void characters(String chars) throws SAXException
    {
        topNode.addCharData(chars);
    }

    @Override
    public void endDocument() throws SAXException
    {
    }

    @Override
    public void endElement(ElementProcessor element) throws SAXException
    {
        topNode.element.processTree(topNode, platform);
        topNode = topNode.parent;
    }

    @Override
    public void startElement(ElementProcessor element, Map<AttributeProcessor, String> attributes) throws SAXException
    {
        topNode = new XMLNode(element, attributes, topNode);
    }

}
