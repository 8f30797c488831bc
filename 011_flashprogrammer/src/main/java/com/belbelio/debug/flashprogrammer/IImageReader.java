package com.belbelio.debug.flashprogrammer;

import java.util.List;

/**
 * Interface for readers of images
 *
 */
public interface IImageReader {

    /**
     * Obtain the load regions that should be loaded into the memory
     * @return the regions to load
     */
    List<ILoadRegion> getLoadRegions();


    /**
     * Close any open files
     */
    void close();

}
