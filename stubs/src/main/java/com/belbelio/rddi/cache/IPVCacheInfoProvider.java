package com.belbelio.rddi.cache;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IPVCacheInfoProvider {
    int getLineSize() throws CacheProviderException;

    int getNumberOfSets() throws CacheProviderException;

    int getNumberOfWays() throws CacheProviderException;

    CacheLine readLineAtIndex(int index) throws CacheProviderException;
}
