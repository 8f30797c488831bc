package com.belbelio.debug.dtsl.nativelayer;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.rddi.RDDIException;

/**
 * An exception thrown by this package.  
 * This exception adds RDDI error code to the exception DTSLException
 */
public class NativeException extends DTSLException
{
	/**
     * Creates a native exception by wrapping the specified cause.
     * @param cause The cause of the exception.
     */
    public NativeException(final RDDIException cause)
    {
        // The text comes from the RDDI exception itself, so it reads the same as the native error.
        super(new NativeMessage(cause).format(), cause);
    }

    /**
     * The RDDI error code which is associated with this exception
     * @return The RDDI error code associated with this exception
     */
    public int getRDDIErrorCode()
    {
    	// The cast holds because the only constructor sets an RDDIException as the cause.
    	return ((RDDIException)getCause()).getError();
    }
   
}
