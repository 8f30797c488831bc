package com.belbelio.debug.service.address.descriptions;

import com.belbelio.debug.service.ICompilationUnit;
import com.belbelio.debug.service.IFunction;
import com.belbelio.debug.service.IImage;
import com.belbelio.debug.service.ISourceLocation;

/**
 * IAddressInformation contains additional information about an address.
 */
public interface IAddressInformation
{
    /**
     * Get a description of a suggested source location for the address.
     * 
     * <p>
     * A source location may include a container image and the image specific
     * context objects.
     * 
     * 
     * @return The location or {@code null} if none was found.
     */
    public ISourceLocation getSourceLocation();


    /**
     * Get a description of a suggested function location for the address.
     * 
     * <p>
     * A function location may include a container image and the image specific
     * context objects.
     * 
     * 
     * @return The location or {@code null} if none was found.
     */
    public IFunction getFunction();


    /**
     * Get a description of a suggested compilation unit location for the 
     * address.
     *
     * A compilation unit location may include a container image and the
     * image specific context objects.
     * 
     * 
     * @return The location or {@code null} if none was found.
     */
    public ICompilationUnit getCompilationUnit();
    
    /**
     * Get a description of a suggested image location for the address.
     * 
     * 
     * @return The image or {@code null} if none was found.
     */
    public IImage getImage();
   
    
    /**
     * Returns a human readable symbolic address using the form:
     * address = function + offset;
     * 
     * @return The symbolic address string.
     */
    public String getSymbolicAddress();
}
