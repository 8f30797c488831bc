package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.files.IPathString;

import java.util.List;

/**
 * Contains information about sections from an image group into a single unit.
 * 
 */
public interface IImageSectionsInformation {

    /**
     * Get the name of the section group.
     * 
     * @return the name of the section group
     */
    IPathString getName();

    /**
     * Get the section details of a section group.
     * 
     * @return the list of section details objects
     */
    List<IImageSection> getSections();
}
