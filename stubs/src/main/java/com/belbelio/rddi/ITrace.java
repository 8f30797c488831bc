package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface ITrace {
    /**
     * @return the handle of a new trace connection
     */
    int connect() throws RDDIException;

    void disconnect(int conn) throws RDDIException;

    void registerCallback(int conn, ITraceCallback callback) throws RDDIException;

    void setConfigItem(int conn, String name, String value) throws RDDIException;

    String getConfigItem(int conn, String name) throws RDDIException;

    int getStatus(int conn) throws RDDIException;

    int getBlockSize(int conn) throws RDDIException;

    void reset(int conn) throws RDDIException;

    void start(int conn) throws RDDIException;

    void stop(int conn) throws RDDIException;

    long locateEndOfData(int conn) throws RDDIException;

    void locateTrigger(int conn, long[] pLowerBound, long[] pUpperBound) throws RDDIException;

    /**
     * Blocks arrive later as TraceDataEvents through the callback.
     */
    void requestReadBlocks(int conn, int firstBlock, int count) throws RDDIException;

    void transaction(int conn, byte[] dataIn, byte[] dataOut, int[] pDataOutUsed) throws RDDIException;
}
