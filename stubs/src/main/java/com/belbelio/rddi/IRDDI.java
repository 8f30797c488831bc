package com.belbelio.rddi;

import java.util.Map;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface IRDDI {
    IDebug getDebug();

    ITrace getTrace();

    IStreamingTrace getStreamingTrace();

    IJTAG getJTAG();

    IConfigInfo getConfigInfo();

    void getVersion(int[] pMajor, int[] pMinor, int[] pBuild, StringBuilder pDescription) throws RDDIException;

    void setLogCallback(ILogReceiver logReceiver, int maxLogLevel) throws RDDIException;

    Map<String, String> getUserModifiableConfigItems();

    void close() throws RDDIException;
}
