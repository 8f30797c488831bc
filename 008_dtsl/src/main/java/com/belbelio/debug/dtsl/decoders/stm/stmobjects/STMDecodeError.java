/*
 * Carries a decode exception as an STMObject with no timestamp, so it can be passed wherever
 * STMObjects are accepted.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public class STMDecodeError extends STMObject {
	private STMDecodeException stmDecodeException;
	
	public STMDecodeError(STMDecodeException stmDecodeException)
	{
		super();
		this.stmDecodeException = stmDecodeException;
	}
	
	public STMDecodeException getSTMDecodeException()
	{
		return stmDecodeException;
	}
	
	@Override
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(128);

	    sb.append("STM Decode Error: ");
	    // A null exception given to the constructor makes this line throw NullPointerException.
	    sb.append(this.stmDecodeException.getLocalizedMessage());
	    
	    return sb.toString();
	}
}
