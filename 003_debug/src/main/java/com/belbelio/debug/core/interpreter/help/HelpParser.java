package com.belbelio.debug.core.interpreter.help;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.util.Platform;
import com.belbelio.util.XPathAPIWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class to parse docbook and create a map of commands and descriptions.
 */
public class HelpParser {
  /**
   * A section is used only when the first token of its keyword list equals this key.
   */
  private final String interpterKey;
  private final InputStream helpSource;
  private final DocbookParser parser;

  /**
   * Constructor.
   *
   * @param docbookSource
   *          a <code>InputStream</code> representing a Docbook fragment.
   * @param interpterKey
   *          a <code>String</code> identifying which section to parse.
   * @param parser
   *          a <code>DocbookParser</code> that will parse each command's
   *          description.
   */
  HelpParser(InputStream docbookSource, String interpterKey, DocbookParser parser) {
    this.helpSource = docbookSource;
    this.interpterKey = interpterKey;
    this.parser = parser;
  }

  /**
   * Generates a map of command names to descriptions.
   *
   * @return the <code>Map</code>
   * @throws DebugException
   *           if error occurs parsing or transforming the document.
   */
  public Map<String, String> generateDocMap() throws DebugException {
    Map<String, String> result = new HashMap<String, String>();
    // Parsing happens before the try, so parse failures come from parseXmlFile rather than the
    // TransformerException handler.
    Document doc = getDoc();

    try {

      // sect2 is processed before sect1, and later puts overwrite earlier ones. A command listed
      // in both gets the sect1 description.
      processSections(result, doc, "sect2");
      processSections(result, doc, "sect1");

      return result;
    } catch (TransformerException e) {
      throw new DebugException(Messages.HELP_PARSE_ERROR, e);
    }
  }

  /**
   * Finds sections and puts descriptions to the result map.
   *
   * @param result
   *          the <code>Map</code> of commands to descriptions
   * @param doc
   *          the <code>Document</code>
   * @param sect
   *          the <code>String</code>, the name of the section
   * @throws TransformerException
   */
  private void processSections(Map<String, String> result, Document doc, String sect) throws TransformerException {
    // "//" matches sections at any depth in the document.
    NodeList sect2Nodes = XPathAPIWrapper.selectNodeList(doc, "//" + sect); //$NON-NLS-1$
    for (int i = 0; i < sect2Nodes.getLength(); i++) {
      Element node = (Element)sect2Nodes.item(i);

      // For "sect2" the path is "sect2info/keywordset[@role='alinknames']/keyword/text()". Only
      // the first matching text node is used.
      Node keywords = XPathAPIWrapper.selectSingleNode(node, sect
          + "info/keywordset[@role='alinknames']/keyword/text()"); //$NON-NLS-1$
      if (keywords != null) {
        String value = keywords.getNodeValue();
        // Line breaks are removed before splitting, so a keyword list wrapped across lines still
        // splits correctly. Spaces are kept, so "a, b" yields " b".
        value = normalizeKeywords(value);

        String[] tokens = value.split(","); //$NON-NLS-1$
        // Token 0 is the interpreter key and the rest are command names. "cli,break,b" maps both
        // "break" and "b" to one description. A list holding only the key adds nothing.
        if (tokens[0].equals(interpterKey)) {
          String description = getDescription(node);

          for (int j = 1; j < tokens.length; j++) {
            String cmd = tokens[j];

            result.put(cmd, description);
          }
        }
      }
    }
  }

  /**
   * Creates the description for the help.
   *
   * @param parent
   *          - The element in the DOM that has been found to contain the
   *          content
   *
   * @return - returns the description from the marked up section
   *
   * @throws TransformerException
   *           - If there is any issues with processing the markup
   */
  private String getDescription(Element parent) throws TransformerException {
    StringBuilder result = parser.parse(parent);

    return normaliseText(result.toString());
  }

  /**
   * Normalizes keywords. They can come across multiple lines in Docbook source.
   *
   * @param buffer
   *          the <code>String</code> to normalize
   * @return the normalized <code>String</code>
   */
  private static String normalizeKeywords(String buffer) {
    // Only CR and LF are removed. Other whitespace stays in the tokens.
    return buffer.replaceAll("[\\n\\r]", ""); //$NON-NLS-1$, //$NON-NLS-2$
  }

  /**
   * Normalizes the text removing trailing white space, replacing typographic
   * quotes and spaces with plain ones, and collapsing runs of blank lines into
   * a single blank line.
   * 
   * @param buffer
   *          - the <code>String</code> to format
   * @return the normalized string
   */
  protected static String normaliseText(String buffer) {
    // Splitting uses the platform line separator. Text with a different separator is treated as a
    // single line.
    String[] lines = buffer.split(Platform.LS);
    StringBuilder result = new StringBuilder();
    boolean blank = false;

    for (String line : lines) {
      // A separator is appended to every line, so the result always ends with one.
      String fixedLine = line.replaceAll("\\s+$", "") + Platform.LS; // trailing whitespace
      // Curly double quotes become straight quotes, and thin spaces and no-break spaces become
      // plain spaces.
      fixedLine = fixedLine.replaceAll("\u201c|\u201d", "\""); //$NON-NLS-1$, //$NON-NLS-2$
      fixedLine = fixedLine.replaceAll("\u2009", " ");
      fixedLine = fixedLine.replaceAll("\u00A0", " ");
      // Only the first line of each blank run is kept. This includes a run at the start of the
      // text.
      if (isLineBlank(fixedLine)) {
        if (blank == false) {
          result.append(fixedLine);
        }
        blank = true;
      } else {
        result.append(fixedLine);
        blank = false;
      }
    }
    return result.toString();
  }

  private static boolean isLineBlank(String line) {
    return line.trim().isEmpty();
  }

  private Document getDoc() throws DebugException {
    return parseXmlFile(helpSource);
  }

  public static Document parseXmlFile(InputStream file) throws DebugException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(false);

      DocumentBuilder builder = factory.newDocumentBuilder();

      // ignore dtd warnings
      builder.setEntityResolver(new EntityResolver() {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
          // Any system id containing "dtd" resolves to a stub document, so the DTD is not fetched.
          // Returning null leaves other entities to default resolution.
          if (systemId.contains("dtd")) { //$NON-NLS-1$
            // ignore this warning and return something blank for the dtd
            return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes())); //$NON-NLS-1$
          }
          return null;
        }
      });
      // The input is decoded as UTF-8 through a Reader, so any encoding declaration in the file
      // has no effect.
      Document doc = builder.parse(new InputSource(new InputStreamReader(file, "UTF8"))); //$NON-NLS-1$
      return doc;
    } catch (SAXException e) {
      throw new DebugException(Messages.HELP_PARSE_ERROR, e);
    } catch (ParserConfigurationException e) {
      throw new DebugException(Messages.HELP_PARSE_ERROR, e);
    } catch (IOException e) {
      throw new DebugException(Messages.HELP_PARSE_ERROR, e);
    }
  }

  /**
   * The main program for the HelpParser class
   *
   * @param args
   *          - The arguments required to generate the internal documentation
   * @throws IOException
   *           - For any I/O errors
   * @throws TransformerConfigurationException
   * @throws DebugException
   */
  public static void main(String[] args) throws IOException, DebugException, TransformerConfigurationException {
    // Expected arguments: args[0] is a properties file with commandRefId, args[1] is the Docbook
    // source, args[2] is the output file, and args[3] is the interpreter key.
    ObjectOutputStream os = null;
    InputStream docbookSource = null;

    try {
      // Create the properties file from the argument
      Properties p = new Properties();

      InputStream is = null;
      try {
        is = new FileInputStream(args[0]);
        p.load(is);
      } finally {
        if (is != null) {
          is.close();
        }
      }

      docbookSource = new FileInputStream(args[1]);
      os = new ObjectOutputStream(new FileOutputStream(new File(args[2])));

      String interpreterStr = args[3];

      // Create and run the parser
      HelpParser parser = HelpParserFactory.createHelpParser(docbookSource, interpreterStr, p.getProperty("commandRefId")); //$NON-NLS-1$
      Map<String, String> docMap = parser.generateDocMap();
      // The output is a Java-serialized HashMap<String, String>, so consumers must deserialize it
      // as that type.
      os.writeObject(docMap);
    } finally {
      if (docbookSource != null) {
        try {
          docbookSource.close();
        } catch (IOException e) {
        }
      }
      if (os != null) {
        try {
          // Close failures are ignored so they cannot replace an exception thrown from the try
          // block.
          os.close();

        } catch (IOException e) {
        }
      }
    }
    // Reached only on success. Any exception leaves main before this call.
    System.exit(0);
  }
}
