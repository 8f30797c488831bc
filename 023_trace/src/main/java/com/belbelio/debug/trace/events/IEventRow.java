/*
 * Abstract view of one decoded trace row as display strings plus timestamps and buffer position.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMError;

public abstract class IEventRow {

	public abstract String getMaster();

	public abstract String getChannel();

	public abstract String getSize();

	public abstract String getData();

	public abstract long getTimestamp();

	public abstract long getBufferPosition();

	public abstract Object getObject();

	/**
	 * A row is a parse error exactly when its payload object is an STMError.
	 */
	public boolean isParseError() {
		return getObject() instanceof STMError;
	}

	public long getLocalTimestamp() {
		return 0;
	}

	public abstract String getComparator();

}
