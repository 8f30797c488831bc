/*
 * Marks a trace source type that adds nothing to ITraceSource.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface ISTMTraceSource extends ITraceSource {
}
