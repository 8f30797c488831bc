/*
 * Base for searches started by beginSearch, which reports to a listener and may throw DTSL or
 * buffer errors.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

public abstract class DataSearcher
{
	public abstract void beginSearch(DataSearchListener listener) throws DTSLException, TraceDecodeBufferException;
}
