/*
 * Turns a Docbook element into text, which HelpParser uses for command descriptions.
 */
package com.belbelio.debug.core.interpreter.help;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public interface DocbookParser {
  public abstract StringBuilder parse(Element element) throws TransformerException;
}
