package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface for getting information about a cache on a core.
 * 
 */
public interface ICacheInfo {
    /**
     * The result is an IDevice, so the IDevice memory methods can be used on it.
     */
    IDevice getUnderlyingMemory();
}
