/*
 * Checks that Configuration.readState reads port encodings from an event configuration whose
 * elements are separated by indenting whitespace. The XML is parsed with the platform DOM builder,
 * and the root element goes straight to readState.
 */
package com.belbelio.debug.trace.events;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The event configuration file that the trace report reads.
 */
public class ConfigurationTest {

    @Test
    public void anIndentedConfigurationFileIsRead() throws Exception {
        // The default DOM builder keeps the newlines and indentation as text nodes between
        // elements, so the reader must step over them to reach the Master element.
        String xml = String.join("\n",
                "<events>",
                "  <EventConfiguration traceSource=\"ITM\" protocol=\"ITM\">",
                "    <Master id=\"0\" Encoding=\"Text\"><![CDATA[1-2]]></Master>",
                "  </EventConfiguration>",
                "</events>");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

        // Copying into a TreeMap sorts the ports by number, so the string comparison does not
        // depend on the order of the returned map.
        Map<Integer, String> encodings = new TreeMap<>(Configuration.readState(root).getPortEncodingsITM());
        // The range 1-2 in the Master element names two ports, and each gets that element's Text
        // encoding.
        assertEquals("{1=Text, 2=Text}", encodings.toString());
    }
}
