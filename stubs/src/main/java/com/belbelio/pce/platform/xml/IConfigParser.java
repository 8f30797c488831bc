package com.belbelio.pce.platform.xml;

import com.belbelio.pce.exceptions.DSParseException;
import com.belbelio.pce.platform.impl.AddressFormatException;
import com.belbelio.pce.platform.interfaces.IPlatform;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public interface IConfigParser {
    /**
     * Adds the devices of the file to the platform.
     */
    void parse(IPlatform platform) throws DSParseException, IOException, XMLStreamException, AddressFormatException,
            SAXException, ParserConfigurationException;
}
