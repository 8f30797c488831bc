package com.belbelio.rddi.cache;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class CacheProviderException extends Exception {
    private static final long serialVersionUID = 1L;

    public CacheProviderException(Throwable cause) {
        super(cause);
    }
}
