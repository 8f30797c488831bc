package com.belbelio.debug.dtsl.components;

/**
 * Programmers model of the CSATB Replicator. This can be used if the 
 * available configuration methods are not sufficient.
 * 
 */
public class CSATBRRegisters {
	/** IDFILTER0 address **/
	static final public int IDFILTER0 = 0x000;
	/** IDFILTER1 address **/
	static final public int IDFILTER1 = 0x001;
}
