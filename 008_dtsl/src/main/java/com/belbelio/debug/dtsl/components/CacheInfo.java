package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ICacheInfo;
import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * Cache information holding the device for the underlying memory.
 */
public class CacheInfo implements ICacheInfo {


    /**
     * Returns null until setUnderlyingMemory has been called.
     */
    @Override
    public IDevice getUnderlyingMemory() {
        return this.underlyingMemoryBus;
    }

    /**
     * Sets underlying memory.
     * @param devBus device for the underlying memory
     */
    public void setUnderlyingMemory(IDevice devBus) {
        // Replaces any earlier device; null is stored as given.
        this.underlyingMemoryBus = devBus;
    }

    private IDevice underlyingMemoryBus;
}
