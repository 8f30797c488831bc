package com.belbelio.debug.trace.decode;

/**
 * Represents a trace exception. 
 */
public interface ITraceException {

	/** 
	 * A number representing the exception
	 * @return the exception number
	 */
	int getNumber();
	
	/** 
	 * Textual representation of the trace exception
	 * @return the exception text
	 */
	String getTitle();

}
