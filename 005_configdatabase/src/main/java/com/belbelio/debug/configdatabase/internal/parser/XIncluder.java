package com.belbelio.debug.configdatabase.internal.parser;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the events it receives, normally those of an XIncludeFilter that has expanded the
 * inclusions, back out as one XML document, so that the document can be parsed again whole.
 * Namespace declarations are written on the element that they precede.
 */
public class XIncluder extends DefaultHandler
{
    private final Writer writer;
    private final List<String> pendingNamespaces = new ArrayList<String>();

    public XIncluder(Writer writer)
    {
        this.writer = writer;
    }

    private void write(String text) throws SAXException
    {
        try
        {
            writer.write(text);
        }
        catch (IOException e)
        {
            throw new SAXException(Messages.XINCLUDE_WRITE_FAILED.getLocalisedValue(), e);
        }
    }

    private static String escape(String text, boolean attribute)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            switch (c)
            {
            case '&': sb.append("&amp;"); break; //$NON-NLS-1$
            case '<': sb.append("&lt;"); break; //$NON-NLS-1$
            case '>': sb.append("&gt;"); break; //$NON-NLS-1$
            case '"': sb.append(attribute ? "&quot;" : "\""); break; //$NON-NLS-1$ //$NON-NLS-2$
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void startDocument() throws SAXException
    {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        pendingNamespaces.add((prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix) + "=\"" + escape(uri, true) + '"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        StringBuilder sb = new StringBuilder("<").append(qName); //$NON-NLS-1$
        for (String namespace : pendingNamespaces)
        {
            sb.append(' ').append(namespace);
        }
        pendingNamespaces.clear();
        for (int i = 0; i < atts.getLength(); i++)
        {
            // A parser that reports xmlns attributes as well must not have them written twice.
            if (!atts.getQName(i).equals("xmlns") && !atts.getQName(i).startsWith("xmlns:")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                sb.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i), true)).append('"'); //$NON-NLS-1$
            }
        }
        write(sb.append('>').toString());
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        write("</" + qName + '>'); //$NON-NLS-1$
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        write(escape(new String(ch, start, length), false));
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        write(new String(ch, start, length));
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Override
    public void endDocument() throws SAXException
    {
        try
        {
            writer.flush();
        }
        catch (IOException e)
        {
            throw new SAXException(Messages.XINCLUDE_FLUSH_FAILED.getLocalisedValue(), e);
        }
    }
}
