/*
 * Declares the root connection contract: connect and disconnect, getters for the debug, trace,
 * streaming trace, JTAG and RDDI interfaces, each of which may throw DTSLException, descriptive
 * strings for the address, RDDI, connection and config file, user-modifiable configuration items,
 * and adding or removing debug event observers.
 */
package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.ITrace;

import java.util.Map;

public interface IRootConnection {

    IDebug getDebug() throws DTSLException;

    ITrace getTrace() throws DTSLException;

    IStreamingTrace getStreamingTrace() throws DTSLException;

    IJTAG getJTAG() throws DTSLException;

    IRDDI getRDDI() throws DTSLException;

    void connect() throws DTSLException;

    void disconnect();

    String getConnectionAddress();

    String getRDDIInfo();

    String getConnectionInfo();

    String getConfigFile();

    Map<String, String> getUserModifiableConfigItems();

    void addDebugEventObserver(IDebugObserver observer) throws DTSLException;

    void removeDebugEventObserver(IDebugObserver observer) throws DTSLException;
}
