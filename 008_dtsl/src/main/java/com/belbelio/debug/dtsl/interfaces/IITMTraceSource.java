package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface for Instrumentation Trace Macrocell
 *
 */
public interface IITMTraceSource extends ITraceSource 
{
}
