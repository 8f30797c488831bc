package com.belbelio.debug.flashprogrammer;

/**
 * Description of a region of flash for the purposes of programming
 *
 */
public interface IFlashRegion {

    /**
     * @return the flash base address
     */
    long getAddress();
    
    
    /**
     * @return the length of flash to target.
     */
    long getSize();
}
