package com.belbelio.debug.configdatabase.internal.socparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a SoC file through the SoCState machine: shallowly, up to the root element, to make a
 * SoCProxy, or deeply, for the cores and descriptions.
 */
class SoCParser extends DefaultHandler
{
    /**
     * Thrown by a state once it has all it needs, to end the parse early.
     */
    static class FinishedException extends SAXException
    {
        private static final long serialVersionUID = 1L;
    }

    private final SoCTape tape = new SoCTape();

    private SoCParser(File inputFile, SoCState start)
    {
        tape.setInputFile(inputFile);
        tape.setCurrentState(start);
    }

    /**
     * @return the proxy made from the root element of the file
     */
    static SoCProxy parseShallow(File inputFile) throws ConfigDatabaseException
    {
        SoCParser parser = new SoCParser(inputFile, SoCState.SHALLOW_PARSE_START);
        parser.parse();
        return parser.tape.getSocProxy();
    }

    /**
     * @return the tape holding the SoC with its cores, and the descriptions
     */
    static SoCTape parseDeep(File inputFile) throws ConfigDatabaseException
    {
        SoCParser parser = new SoCParser(inputFile, SoCState.DEEP_PARSE_START);
        parser.parse();
        if (parser.tape.getRealSoc() == null || parser.tape.getRealSoc().getSocCores().isEmpty())
        {
            throw new ConfigDatabaseException(
                    com.belbelio.debug.configdatabase.internal.parser.Messages.SOC_CONTAINS_NO_CORES.format(inputFile.getAbsolutePath()));
        }
        return parser.tape;
    }

    private void parse() throws ConfigDatabaseException
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.newSAXParser().parse(tape.getInputFile(), this);
        }
        catch (FinishedException e)
        {
            // the state machine has all it needs
        }
        catch (SAXException | ParserConfigurationException | IOException e)
        {
            throw new ConfigDatabaseException(Messages.FAILED_TO_READ_SOC.format(tape.getInputFile().getAbsolutePath()), e);
        }
    }

    private void process(SoCTape.ElementType type, String localName, Attributes attributes) throws SAXException
    {
        tape.setElementType(type);
        tape.setElementName(localName);
        tape.setElementAttributes(attributes);
        tape.getCurrentState().process(tape);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        process(SoCTape.ElementType.START, localName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        process(SoCTape.ElementType.END, localName, null);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (tape.getElementTextContents() != null)
        {
            tape.getElementTextContents().append(ch, start, length);
        }
    }
}
