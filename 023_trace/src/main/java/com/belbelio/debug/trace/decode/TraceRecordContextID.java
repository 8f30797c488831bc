/*
 * Message record holding context ID text, reported under the context-ID message type with its own
 * title.
 */
package com.belbelio.debug.trace.decode;

public class TraceRecordContextID extends TraceMessageRecord {

	public TraceRecordContextID(String string) {
		super(string);
	}
	
	@Override
	public MessageType getMessageType() {
		return MessageType.CONTEXT_ID;
	}

	@Override
	public String getRecordTypeString() {
		return Messages.RECORD_TYPE_TITLE_6.getLocalisedValue();
	}


}
