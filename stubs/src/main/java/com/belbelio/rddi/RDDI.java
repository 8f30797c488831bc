package com.belbelio.rddi;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 * A connection can be opened and configured from a configuration file, but there is no probe
 * behind it: every debug, trace and JTAG operation fails with an RDDIException.
 */
public class RDDI implements IRDDI {
    /** Error code of every operation that needs a probe. */
    public static final int ERR_NO_PROBE = 3;
    /** Error code of an unreadable configuration file or unknown address. */
    public static final int ERR_CONFIG = 2;

    private final String description;
    private String configFile;
    private String address;

    public RDDI(String description) {
        this.description = description;
    }

    public static IRDDI open() throws RDDIException {
        return new RDDI("RDDI stand-in");
    }

    public static IRDDI open(File[] libraryPath) throws RDDIException {
        return open();
    }

    public static IRDDI open(File[] libraryPath, String libraryName) throws RDDIException {
        return open();
    }

    private <T> T noProbe(Class<T> type) {
        final InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            throw new RDDIException(ERR_NO_PROBE, "No debug probe" + (address != null ? " at " + address : "")
                    + ": the debug probe interface is not available on this machine");
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    @Override
    public IDebug getDebug() {
        return noProbe(IDebug.class);
    }

    @Override
    public ITrace getTrace() {
        return noProbe(ITrace.class);
    }

    @Override
    public IStreamingTrace getStreamingTrace() {
        return noProbe(IStreamingTrace.class);
    }

    @Override
    public IJTAG getJTAG() {
        return noProbe(IJTAG.class);
    }

    @Override
    public IConfigInfo getConfigInfo() {
        return new IConfigInfo() {
            @Override
            public void openFile(String fileName) throws RDDIException {
                if (!new File(fileName).canRead())
                    throw new RDDIException(ERR_CONFIG, "Cannot read the configuration file " + fileName);
                configFile = fileName;
            }

            @Override
            public void openFileAndRetargetType(String fileName, String newAddress, String probeType) throws RDDIException {
                openFile(fileName);
                address = newAddress;
            }

            @Override
            public void retargetFile(String fileName, String newAddress) throws RDDIException {
                address = newAddress;
            }

            @Override
            public void getConnectionString(StringBuilder pConnection, int[] pRequired) throws RDDIException {
                if (address == null)
                    throw new RDDIException(ERR_CONFIG, "No connection address in " + configFile);
                pConnection.append(address);
                pRequired[0] = address.length() + 1;
            }
        };
    }

    @Override
    public void getVersion(int[] pMajor, int[] pMinor, int[] pBuild, StringBuilder pDescription) throws RDDIException {
        pMajor[0] = 0;
        pMinor[0] = 0;
        pBuild[0] = 0;
        pDescription.append(description);
    }

    @Override
    public void setLogCallback(ILogReceiver logReceiver, int maxLogLevel) throws RDDIException {
        // nothing is logged without a probe
    }

    @Override
    public Map<String, String> getUserModifiableConfigItems() {
        return Collections.emptyMap();
    }

    @Override
    public void close() throws RDDIException {
    }
}
