package com.belbelio.pce.manager;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in StringBasedPlatformManager.java.
 */
public class PlatformManagerFactory {
    public static StringBasedPlatformManager createStringBasedPlatformManager(File file)
            throws IOException, SAXException, ParserConfigurationException {
        return new StringBasedPlatformManager(StringBasedPlatformManager.readPlatformFile(file));
    }
}
