package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

import java.util.List;

/**
 * Provides access to information about an image file.
 * 
 */
public interface IImageInformation {

    /**
     * Get the base address ranges of an image file.
     * 
     * @return the address ranges
     */
    List<IAddressRange> getAddressRanges();

    /**
     * Get the entry point address of an image file.
     * 
     * @return the entry point address
     */
    IAddress getEntryPoint();

    /**
     * Get the type of the image file.
     * 
     * @return the type of the image file
     */
    String getImageType();

    /**
     * Get a list of the execution sections of the image file. Note that only a
     * list of sections are available and no individual section is accessible.
     * 
     * @return the execution sections
     */
    List<? extends IExecSection> getExecSections();

    /**
     * Get the file name of the image file.
     * 
     * @return the name of the image file
     */
    String getFileName();

    /**
     * Gets the file path of the image file.
     * 
     * @return the path of the image file
     */
    String getFilePath();

    /**
     * Get the file modification status of the image file.
     * 
     * @return true if modified, false otherwise
     */
    boolean hasBeenModified();

    /**
     * Get the obtained byte order.
     * 
     * @return the byte order
     */
    ByteOrder getByteOrder();

    /**
     * Get the load offset of the image file.
     * 
     * @return the load offset address
     */
    IAddress getLoadOffset();

    /**
     * Get the IImageSymbol handle for all symbols in the image.
     * 
     * @return the IImageSymbol for this image
     */
    IImageSymbol getImage();

    /**
     * Get information on whether the image is demand loaded or not. This may be
     * configured by the user based on their knowledge of the image file. This
     * do not both with logical memory cached in the debugger.
     * 
     * @return true if demand loaded, false otherwise
     */
    boolean demandLoaded();

    /**
     * Get the image section's relocation info. This may be used in addition to
     * load offset or instead of it.
     * 
     * @return the section offets
     */
    List<IImageSectionRelocInformation> getSectionRelocInformation();
}
