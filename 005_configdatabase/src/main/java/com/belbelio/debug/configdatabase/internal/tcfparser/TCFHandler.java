package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TCFHandler extends DefaultHandler
{
  protected StateContext context;
  
  /**
   * Every time the TCFHandler is instantiated, a new context should be created and passed to it.
   * The TCFHandler records the state between separate SAX calls through the parsing state machine.
   * @param context
   */
  public TCFHandler(StateContext context)
  {
    this.context = context;
    context.pushState(new InitialState(context));
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
      // Only the qualified name is passed on, and uri and localName are ignored. Every event goes
      // to the state currently on top of the context's stack.
      context.getCurrentState().startElement(qName, attributes);    
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    this.context.getCurrentState().endElement(qName);
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    context.getCurrentState().characters(ch, start, length);
  }
}
