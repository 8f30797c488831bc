package com.belbelio.debug.flashprogrammer;

/**
 * Default implementation of flash region
 *
 */
public class FlashRegion implements IFlashRegion {

    private final long mAddress;
    private final long mSize;
    
    
    /**
     * @param address flash address of the region
     * @param size the size of the region
     */
    public FlashRegion(long address, long size) {
        mAddress = address;
        mSize = size;
    }


    /**
     * @param address flash address of the region
     * @param size the size of the region
     */
    public FlashRegion(String address, String size) {
        // Long.decode accepts decimal, 0x, 0X or # hex and leading-zero octal, so "010" is 8; bad
        // text throws NumberFormatException and null throws NullPointerException.
        mAddress = Long.decode(address);
        mSize = Long.decode(size);
    }
    
    
    @Override
    public long getAddress() {
        return mAddress;
    }


    @Override
    public long getSize() {
        return mSize;
    }
}
