package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDIStreamingTraceSinkDetails {
    private final String name;
    private final int dataBufferCount;
    private final int dataBufferSize;
    private final int eventBufferCount;
    private final int eventBufferSize;

    public RDDIStreamingTraceSinkDetails(String name, int dataBufferCount, int dataBufferSize, int eventBufferCount, int eventBufferSize) {
        this.name = name;
        this.dataBufferCount = dataBufferCount;
        this.dataBufferSize = dataBufferSize;
        this.eventBufferCount = eventBufferCount;
        this.eventBufferSize = eventBufferSize;
    }

    public String getName() {
        return name;
    }

    public int getDataBufferCount() {
        return dataBufferCount;
    }

    public int getDataBufferSize() {
        return dataBufferSize;
    }

    public int getEventBufferCount() {
        return eventBufferCount;
    }

    public int getEventBufferSize() {
        return eventBufferSize;
    }
}
