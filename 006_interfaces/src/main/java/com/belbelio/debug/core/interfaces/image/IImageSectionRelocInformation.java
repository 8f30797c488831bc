package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Associates a section of memory in an image file for relocation
 * later once it's loaded into the target model.
 * 
 * 
 */
public interface IImageSectionRelocInformation {

    /**
     * Get the name of the section.
     * 
     * @return the name of the section
     * @throws DebugException if an error occurs accessing the section's start
     *             address
     */
    String getSectionName() throws DebugException;

    /**
     * Get the start address of the section.
     * 
     * @return the start address of the section
     * @throws DebugException if an error occurs accessing the section's start
     *             address
     */
    IAddress getStartAddress() throws DebugException;
}
