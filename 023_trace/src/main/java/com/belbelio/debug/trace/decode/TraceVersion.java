/*
 * Formats the encoding name, v, the major version, a dot and the minor version: name X with 4 and
 * 1 gives Xv4.1.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;

public class TraceVersion
{
	public static String getTraceSourceVersionString(IARMCoreTraceSource traceSource)
	{
		return String.format("%sv%d.%d", traceSource.getEncodingName().toString(), traceSource.getMajorVersion(), traceSource.getMinorVersion());
	}
}
