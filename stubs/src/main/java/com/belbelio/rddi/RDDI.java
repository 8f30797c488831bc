package com.belbelio.rddi;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 * It reads the configuration file and answers as a probe with no target behind it: it connects
 * without opening any network connection, reports the devices of the configuration and opens
 * connections to them, with no capabilities, no registers and no events. Every other debug
 * operation (run control, memory, registers, breakpoints) and every trace and JTAG operation
 * fails with an RDDIException.
 *
 * The configuration file is XML. The type attribute of its first rddi element names the kind of
 * connection, reported by getVersion as the description the DTSL code tells connection kinds by.
 * Each device element, in file order, is a device with the name of its name attribute (the
 * device elements that the platform-configuration stand-in reads). A file without a device
 * element, such as a generated GDB server or core dump configuration, has one unnamed device.
 */
public class RDDI implements IRDDI {
    /** Error code of every operation that needs a probe. */
    public static final int ERR_NO_PROBE = 3;
    /** Error code of an unreadable configuration file or unknown address. */
    public static final int ERR_CONFIG = 2;
    /** Error code of a device number that the configuration does not have. */
    public static final int ERR_NO_DEVICE = 1;

    /** The descriptions of the connection kinds, by the type of the configuration's rddi element. */
    private static final Map<String, String> DESCRIPTIONS = Map.of("rddi-debug-rvi", "RDDI_Debug_RVI", "rddi-debug-gdb",
            "RDDI_Debug_GDB", "rddi-debug-coredump", "RDDI_Debug_Coredump", "rddi-debug-cadi", "RDDI_Debug_CADI");

    private final String description;
    private String configFile;
    private String address;
    /** The type of the configuration's rddi element, or empty. */
    private String type = "";
    /** The device names of the configuration; device n is at n - 1. */
    private final List<String> devices = new ArrayList<>();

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

    private RDDIException noProbe() {
        return new RDDIException(ERR_NO_PROBE, "No debug probe" + (address != null ? " at " + address : "")
                + ": the debug probe interface is not available on this machine");
    }

    /**
     * @return an implementation of type that hands the methods of answers on to it, and fails
     *         every other method for want of a probe
     */
    private <T> T standIn(Class<T> type, Object answers) {
        final InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            final Method answer;
            try {
                answer = answers.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw noProbe();
            }
            try {
                return answer.invoke(answers, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    /**
     * The debug operations that a probe with no target answers.
     */
    public class TargetlessDebug {
        public void connect(String clientInfo, String reserved, StringBuilder iceInfo, StringBuilder reserved2) {
            // no network connection is made: there is no probe to talk to
        }

        public void disconnect(int flags) {
        }

        public void registerCallback(IDebugCallback callback) {
            // without a target no event ever comes
        }

        public int getDeviceCount() {
            return devices.size();
        }

        public void getDeviceDetails(int device, StringBuilder pName, StringBuilder pOptions) throws RDDIException {
            pName.append(devices.get(checkDevice(device) - 1));
        }

        public void openConn(int device, int[] pId, int[] pVersion, StringBuilder pMessage) throws RDDIException {
            pId[0] = checkDevice(device);
            pVersion[0] = 0;
        }

        public void closeConn(int device) throws RDDIException {
            checkDevice(device);
        }

        /**
         * Every capability block is two words of zero: nothing is supported.
         */
        public void getCapabilities(int device, RDDI_CAP_ID blockID, int[] pBlockData, int[] pBlockDataUsed) {
            final int words = Math.min(2, pBlockData.length);
            Arrays.fill(pBlockData, 0, words, 0);
            pBlockDataUsed[0] = words * 4;
        }

        private int checkDevice(int device) throws RDDIException {
            if (device < 1 || device > devices.size())
                throw new RDDIException(ERR_NO_DEVICE, "No device " + device + " in " + configFile);
            return device;
        }
    }

    /**
     * Reads the devices and the connection type of a configuration file.
     */
    private void readConfiguration(String fileName) throws RDDIException {
        final Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new RDDIException(ERR_CONFIG, "Cannot read the configuration file " + fileName + ": " + e.getMessage());
        }
        final NodeList rddi = root.getElementsByTagName("rddi");
        type = rddi.getLength() > 0 ? ((Element) rddi.item(0)).getAttribute("type") : "";
        devices.clear();
        final NodeList deviceElements = root.getElementsByTagName("device");
        for (int i = 0; i < deviceElements.getLength(); i++)
            devices.add(((Element) deviceElements.item(i)).getAttribute("name"));
        if (devices.isEmpty())
            devices.add("");
        configFile = fileName;
    }

    @Override
    public IDebug getDebug() {
        return standIn(IDebug.class, new TargetlessDebug());
    }

    @Override
    public ITrace getTrace() {
        return standIn(ITrace.class, new Object());
    }

    @Override
    public IStreamingTrace getStreamingTrace() {
        return standIn(IStreamingTrace.class, new Object());
    }

    @Override
    public IJTAG getJTAG() {
        return standIn(IJTAG.class, new Object());
    }

    @Override
    public IConfigInfo getConfigInfo() {
        return new IConfigInfo() {
            @Override
            public void openFile(String fileName) throws RDDIException {
                readConfiguration(fileName);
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
        pDescription.append(DESCRIPTIONS.getOrDefault(type, description));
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
