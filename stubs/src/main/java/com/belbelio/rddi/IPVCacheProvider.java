package com.belbelio.rddi;

import com.belbelio.rddi.cache.IPVCacheInfoProvider;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IPVCacheProvider {
    /**
     * @return the cache contents of the device, or null if it offers none
     */
    IPVCacheInfoProvider getCacheInfoProvider(int device) throws RDDIException;
}
