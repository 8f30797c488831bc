/*
 * Extends core and data trace sources with port width and alternative branch encoding queries.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface IETMTraceSource extends IARMCoreTraceSource, ITraceSourceWithDataTrace
{
	int getPortWidth();
	
	boolean hasAlternativeBranchPacketEncoding();

}
