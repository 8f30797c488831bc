package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Represents a contiguous region of data in an image file.
 * 
 * 
 */
public interface IImageSection {

    /**
     * Get the name of the section.
     * 
     * @return the name of the section
     */
    String name() throws DebugException;

    /**
     * Get the model address of the section i.e. The location (address) within
     * the process' virtual address space that this section of the image
     * file will be placed.
     * 
     * @return the address of the section
     */
    long getAddress();

    /**
     * Get the size of the section.
     * 
     * @return the size of the section
     */
    long getSize() throws AddressFormatException;
}
