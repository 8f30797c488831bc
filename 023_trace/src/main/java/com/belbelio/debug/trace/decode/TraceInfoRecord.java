/*
 * Wraps an informational message string as a trace record with a localised type label;
 * TraceFilter.INFO filters it, and any subclass, by type.
 */
package com.belbelio.debug.trace.decode;

/**
 * A trace record containing some information
 */
public class TraceInfoRecord extends TraceMessageRecord
{

  /**
   * Constructor
   */
  public TraceInfoRecord(String info)
  {
    super(info);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecordText#getRecordTypeString()
   */
  @Override
  public String getRecordTypeString()
  {
    return Messages.RECORD_TYPE_TITLE_3.getLocalisedValue();
  }

  @Override
  public MessageType getMessageType()
  {
    // Inherited unchanged by TraceLostInstructionsRecord, which does not override it.
    return MessageType.INFO;
  }
}
