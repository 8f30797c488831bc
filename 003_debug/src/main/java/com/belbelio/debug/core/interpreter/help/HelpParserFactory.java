package com.belbelio.debug.core.interpreter.help;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerConfigurationException;

/**
 * Public methods for generating help files for command line interpreter
 * contributions.
 */
public class HelpParserFactory {
  /**
   * @param in
   *          the <code>InputStream</code> of Docbook.
   * @param interpreterStr
   *          the <code>String</code> identifying the section of the Docbook.
   * @param commandRefId
   *          the command reference id passed to the Docbook parser.
   * @return a HelpParser to process the source specified.
   * @throws IOException
   *           if error occurs getting the <code>InputStream</code>.
   * @throws TransformerConfigurationException
   */
  public static HelpParser createHelpParser(InputStream in, String interpreterStr, String commandRefId)
                                                                                                       throws IOException,
                                                                                                       TransformerConfigurationException {
    // Every parser built here uses TextDocbookParser. commandRefId is passed unchanged; when
    // called from main it is null if the properties file lacks that key.
    DocbookParser parser = new TextDocbookParser(commandRefId);
    return new HelpParser(in, interpreterStr, parser);
  }
}
