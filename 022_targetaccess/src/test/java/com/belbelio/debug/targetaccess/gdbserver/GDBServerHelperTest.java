/*
 * Checks that generateGDBServerFile writes values containing &, <, > and quotes in such a way that
 * an XML parser reads them back unchanged.
 */
package com.belbelio.debug.targetaccess.gdbserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class GDBServerHelperTest
{
    @Test
    public void valuesWithXmlCharactersStayReadable() throws Exception
    {
        Map<String, String> connection = new LinkedHashMap<>();
        connection.put("host", "localhost");
        connection.put("port", "3333");
        // The platform path and options hold XML special characters, and the file parses only if
        // the helper encodes them.
        File file = GDBServerHelper.generateGDBServerFile(Collections.singletonMap("platform", "/opt/a&b/<x>.xml"),
                connection, Collections.singletonMap("options", "\"-v\" && run"), false);
        // The generated file is removed when the JVM exits.
        file.deleteOnExit();

        // getTextContent returns the decoded text, so it must match the original strings exactly.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        assertEquals("/opt/a&b/<x>.xml", document.getElementsByTagName("platform").item(0).getTextContent());
        assertEquals("\"-v\" && run", document.getElementsByTagName("options").item(0).getTextContent());
    }
}
