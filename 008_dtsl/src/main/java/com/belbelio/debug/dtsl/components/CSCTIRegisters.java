package com.belbelio.debug.dtsl.components;

/**
 * Programmers model of the CSCTI. This can be used if the 
 * available configuration methods are not sufficient.
 */
public class CSCTIRegisters {
	/** CTICONTROL address **/
	static final public int CTICONTROL = 0x000;
	
	/** CTIINTACK address **/
	static final public int CTIINTACK = 0x004;
	
	/** CTIAPPSET address **/
	static final public int CTIAPPSET = 0x005;
	
	/** CTIAPPCLEAR address **/
	static final public int CTIAPPCLEAR = 0x006;

	/** CTIAPPPULSE address **/
	static final public int CTIAPPPULSE = 0x007;
	
	/** CTIINEN base address **/
	static final public int CTIINEN_BASE = 0x008;

	/** CTIINEN count **/
	static final public int CTIINEN_COUNT = 0x08;
	
	/** CTIOUTEN base address **/
	static final public int CTIOUTEN_BASE = 0x028;

	/** CTIOUTEN count **/
	static final public int CTIOUTEN_COUNT = 0x08;
	
	/** CTITRIGINSTATUS address **/
	static final public int CTITRIGINSTATUS = 0x04c;

	/** CTITRIGOUTSTATUS address **/
	static final public int CTITRIGOUTSTATUS = 0x04d;

	/** CTICHINSTATUS address **/
	static final public int CTICHINSTATUS = 0x04e;

	/** CTICHOUTSTATUS address **/
	static final public int CTICHOUTSTATUS = 0x04f;
	
	/** CTIGATE address **/
	static final public int CTIGATE = 0x050;

	/** ASICCTL address **/
	static final public int ASICCTL = 0x051;
	
	/** DEVID address **/
	static final public int DEVID = 0x3f2;
}
