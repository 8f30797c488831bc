/*
 * Provides a root connection and RDDI access built only from a platform configuration file, with
 * no target connection. The constructor parses the file into a platform model. It then builds the
 * debug interface over ConectionlessDebugStub, so the device count and device details come from
 * that model. Trace and streaming trace are produced by ReflectionUtils with no backing object.
 * Connection-oriented calls and most RDDI calls throw UnsupportedOperationException, and close
 * does nothing.
 */
package com.belbelio.debug.dtsl.tools;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.pce.exceptions.DSParseException;
import com.belbelio.pce.platform.impl.AddressFormatException;
import com.belbelio.pce.platform.impl.PlatformFactory;
import com.belbelio.pce.platform.interfaces.IPlatform;
import com.belbelio.pce.platform.xml.IConfigParser;
import com.belbelio.rddi.IBrowse;
import com.belbelio.rddi.IConfigInfo;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.ILogReceiver;
import com.belbelio.rddi.IMemAp;
import com.belbelio.rddi.IProbe;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.ITrace;
import com.belbelio.rddi.RDDIException;
import com.belbelio.util.ReflectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class ConnectionlessRDDI implements IRootConnection, IRDDI {
    private final String configFile;
    private final IPlatform platform;

    private final IDebug debug;
    private final ITrace trace;
    private final IStreamingTrace streamingTrace;

    public ConnectionlessRDDI(String configFile) throws DTSLException {
        this.configFile = configFile;
        try {
            platform = PlatformFactory.createPlatform();
            // The file is parsed straight into the newly created platform, so the devices the
            // debug stub reports later are those this file declares.
            IConfigParser parser = PlatformFactory.createConfigFileParser(new File(configFile));
            parser.parse(platform);
        } catch (DSParseException | IOException | XMLStreamException | FactoryConfigurationError | DOMException
                | AddressFormatException | SAXException | ParserConfigurationException e) {
            // Any of the parse, I/O or XML errors is rethrown as DTSLException with the cause
            // kept, and no interfaces are built in that case.
            throw new DTSLException(e.getLocalizedMessage(), e);
        }

        // Use generalised dummy implementations for all but debug
        debug = (IDebug) ReflectionUtils.stubImplementation(IDebug.class, new ConectionlessDebugStub(platform));
        // Trace and streaming trace get a null backing object, whereas debug is handed a
        // ConectionlessDebugStub that shares the parsed platform.
        trace = (ITrace) ReflectionUtils.stubImplementation(ITrace.class, null);
        streamingTrace = (IStreamingTrace) ReflectionUtils.stubImplementation(IStreamingTrace.class, null);
    }

    @Override
    public IDebug getDebug() {
        return debug;
    }

    @Override
    public ITrace getTrace() {
        return trace;
    }

    @Override
    public IStreamingTrace getStreamingTrace() {
        return streamingTrace;
    }

    /**
     * One instance serves as both IRootConnection and IRDDI, so this is returned and callers reach
     * getDebug and getTrace through it.
     */
    @Override
    public IRDDI getRDDI() throws DTSLException {
        return this;
    }
    
    @Override
    public String getConfigFile() {
        // Returns the path exactly as it was passed to the constructor.
        return configFile;
    }

    /**
     * Every member tied to a live connection, from JTAG to event observers, throws
     * UnsupportedOperationException naming the interface and method, because this class never
     * connects.
     */
    @Override
    public IJTAG getJTAG() {
        throw new UnsupportedOperationException("IRootConnection::getJTAG");
    }

    @Override
    public void connect() throws DTSLException {
        throw new UnsupportedOperationException("IRootConnection::connect");
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException("IRootConnection::disconnect");
    }

    @Override
    public String getConnectionAddress() {
        throw new UnsupportedOperationException("IRootConnection::getConnectionAddress");
    }

    @Override
    public String getRDDIInfo() {
        throw new UnsupportedOperationException("IRootConnection::getRDDIInfo");
    }

    @Override
    public String getConnectionInfo() {
        throw new UnsupportedOperationException("IRootConnection::getConnectionInfo");
    }

    @Override
    public void addDebugEventObserver(IDebugObserver observer) throws DTSLException {
        throw new UnsupportedOperationException("IRootConnection::addDebugEventObserver");
    }

    @Override
    public void removeDebugEventObserver(IDebugObserver observer) throws DTSLException {
        throw new UnsupportedOperationException("IRootConnection::removeDebugEventObserver");
    }

    /**
     * Does nothing, so callers can close this object without the exception that the unsupported
     * members throw.
     */
    @Override
    public void close() throws RDDIException {
        
    }

    /**
     * The IRDDI queries throw as well. Only the interface getters, getRDDI and getConfigFile
     * return values.
     */
    @Override
    public void getVersion(int[] pMajor, int[] pMinor, int[] pBuild, StringBuilder pDescription) throws RDDIException {
        throw new UnsupportedOperationException("IRDDI::getVersion");
    }

    public int getLastError(StringBuilder pDetails) throws RDDIException {
        throw new UnsupportedOperationException("IRDDI::getLastError");
    }

    @Override
    public void setLogCallback(ILogReceiver logReceiver, int maxLogLevel) throws RDDIException {
        throw new UnsupportedOperationException("IRDDI::setLogCallback");
    }

    public IBrowse getBrowse() {
        throw new UnsupportedOperationException("IRDDI::getBrowse");
    }

    @Override
    public IConfigInfo getConfigInfo() {
        throw new UnsupportedOperationException("IRDDI::getConfigInfo");
    }

    public IMemAp getMemAp() {
        throw new UnsupportedOperationException("IRDDI::getMemAp");
    }

    public IProbe getProbe() {
        throw new UnsupportedOperationException("IRDDI::getProbe");
    }

    @Override
    public Map<String, String> getUserModifiableConfigItems() {
        throw new UnsupportedOperationException("IRDDI::getUserModifiableConfigItems");
    }

}
