package com.belbelio.rddi.cache;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class CacheLine {
    private final long tag;
    private final long pAddr;
    private final long[] data;

    public CacheLine(long tag, long pAddr, long[] data) {
        this.tag = tag;
        this.pAddr = pAddr;
        this.data = data;
    }

    public long getTag() {
        return tag;
    }

    public long getPAddr() {
        return pAddr;
    }

    public long[] getData() {
        return data;
    }
}
