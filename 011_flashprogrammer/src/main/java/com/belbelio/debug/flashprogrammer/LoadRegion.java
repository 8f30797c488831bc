package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.data.IDataSource;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A representation of a load region from an image
 *
 */
public class LoadRegion implements ILoadRegion {

    private final long mAddress;
    private final IDataSource mData;
    
    
    /**
     * Construct a new load region
     * @param address the location of the first bytes in memory
     * @param data the data that should be written at the address.
     */
    LoadRegion(long address, @NonNull IDataSource data) {
        mAddress = address;
        mData = data;
    }
    
    
    @Override
    public long getAddress() {
        return mAddress;
    }


    @Override
    public IDataSource getData() {
        return mData;
    }


    @Override
    public void close() {
        mData.close();
    }
}
