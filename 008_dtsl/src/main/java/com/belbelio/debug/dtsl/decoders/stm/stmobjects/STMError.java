/*
 * Records an STM error report, classed as either master-level or global, with an 8-bit code.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMError extends STMObject {
	public enum ERRCLASS  {MASTER, GLOBAL};
	
	private ERRCLASS errorClass;
	private byte errorID;
	
	public STMError(ERRCLASS errorClass, byte errorID)
	{
		super();
		this.errorClass = errorClass;
		this.errorID = errorID;
	}
	
	public ERRCLASS getErrorClass()
	{
		return errorClass;
	}
	
	public byte getErrorID()
	{
		return errorID;
	}
	
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    sb.append("ERR: ");
	    sb.append(this.errorClass.toString());
	    sb.append(", Code=0x");
	    // Masking turns the signed byte into 0..255, so (byte)0xF0 prints as f0, not fffffff0;
	    // there is no padding and the digits are lowercase, so 5 prints as 5.
	    sb.append(Integer.toHexString(errorID & 0xff));
	    
	    return sb.toString();
	}
}
