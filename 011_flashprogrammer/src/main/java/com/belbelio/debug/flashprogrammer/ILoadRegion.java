package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.data.IDataSource;

/**
 * Interface to a load region from an image
 *
 */
public interface ILoadRegion {

    /**
     * @return the address of the region
     */
    long getAddress();
    
    
    /**
     * @return source of the region's data
     */
    IDataSource getData();

    
    /**
     * Releases any resources associated with this load region
     */
    void close();
}
