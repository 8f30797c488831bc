/*
 * Info record for discarded data that adds nothing beyond its text.
 */
package com.belbelio.debug.trace.decode;

public class TraceRecordDataDiscard extends TraceInfoRecord {

	public TraceRecordDataDiscard(String string) {
		super(string);
	}

}
