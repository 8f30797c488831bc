package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IStreamingTrace {
    void connect() throws RDDIException;

    void disconnect() throws RDDIException;

    int getSinkCount() throws RDDIException;

    RDDIStreamingTraceSinkDetails getSinkDetails(int sink) throws RDDIException;

    void attach(int sink) throws RDDIException;

    void detach(int sink) throws RDDIException;

    void setConfigItem(int sink, String name, String value) throws RDDIException;

    void start(int sink) throws RDDIException;

    void stop(int sink) throws RDDIException;

    void flush(int sink) throws RDDIException;

    RDDIStreamingTraceEventBuffer allocateEventBuffer(int size) throws RDDIException;

    /**
     * @return a token that waitForEvent returns once the buffer is filled
     */
    int submitEventBuffer(int sink, RDDIStreamingTraceEventType type, RDDIStreamingTraceEventBuffer buffer) throws RDDIException;

    /**
     * @return the token of a filled buffer, or -1 on timeout
     */
    int waitForEvent(int sink, int timeout) throws RDDIException;

    void requestStreamBytes(int sink, long startByte, long numBytes) throws RDDIException;

    void transaction(int sink, byte[] dataIn, byte[] dataOut, int[] pDataOutUsed) throws RDDIException;
}
