/*
 * Receives an error message together with the Throwable behind it.
 */
package com.belbelio.debug.trace.events;

public interface IErrorSink {

	void report(String msg, Throwable e);

}
