/*
 * Another ITraceSource subtype with no added methods, distinct only by type.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface IFMTraceSource extends ITraceSource
{
}
