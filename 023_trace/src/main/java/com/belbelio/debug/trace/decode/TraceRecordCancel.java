/*
 * Message record for a cancellation, reported under the data-trace message type with its own
 * record-type title.
 */
package com.belbelio.debug.trace.decode;

public class TraceRecordCancel extends TraceMessageRecord {

	public TraceRecordCancel(String text) {
		super(text);
	}
	

	@Override
	public MessageType getMessageType() {
		return MessageType.DATA_TRACE;
	}


	@Override
	public String getRecordTypeString() {
		return Messages.RECORD_TYPE_TITLE_5.getLocalisedValue();
	}

}
