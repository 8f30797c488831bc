package com.belbelio.pce.manager;

import com.belbelio.util.Tuple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * It answers questions about the devices of a platform from this plain XML form:
 *
 * <platform trace_mode="Continuous">            trace_mode: off-chip trace capture mode
 *   <device name="Cortex-A53_0" type="Cortex-A53" cluster="cluster0" macrocell="ETMv4">
 *     <info name="ARCHITECTURE" value="V8-A"/>   device information items (see DeviceInfoNames)
 *     <config name="CORE_OPTION" value="..."/>   configuration options of the device
 *   </device>
 *   <device name="ETM_0" type="CSETM" core="Cortex-A53_0"/>
 *   <device name="AHB" type="CSMEMAP" ap="0" ap_type="AHB-AP" dap="DAP" parent="DAP" base="0x0"/>
 *   <link from="ETM_0" to="Funnel_0" port="0"/>  ATB trace connection into an input port
 *   <trigger from="ETM_0" to="CTI_0" trigger="6"/>  trigger line of a device into a CTI, or of
 *                                                    a CTI into a device
 * </platform>
 *
 * A device's index is its position in the file counting from 1, unless it has an index
 * attribute. CSETM and CSPTM devices are trace sources, each of the core it names.
 */
public class StringBasedPlatformManager {
    private static final Set<String> TRACE_SOURCE_TYPES = new LinkedHashSet<>(List.of("CSETM", "CSPTM"));

    private final Element platform;
    private final List<Element> devices = new ArrayList<>();
    private final Map<String, Element> devicesByName = new HashMap<>();
    private final List<Element> links = new ArrayList<>();
    private final List<Element> triggers = new ArrayList<>();

    public StringBasedPlatformManager(Element platform) {
        this.platform = platform;
        final NodeList deviceElements = platform.getElementsByTagName("device");
        for (int i = 0; i < deviceElements.getLength(); i++) {
            final Element device = (Element) deviceElements.item(i);
            devices.add(device);
            devicesByName.putIfAbsent(device.getAttribute("name"), device);
        }
        addElements(platform.getElementsByTagName("link"), links);
        addElements(platform.getElementsByTagName("trigger"), triggers);
    }

    private static void addElements(NodeList nodes, List<Element> to) {
        for (int i = 0; i < nodes.getLength(); i++)
            to.add((Element) nodes.item(i));
    }

    /**
     * @return the root element of a platform description file
     */
    public static Element readPlatformFile(File file) throws IOException, SAXException, ParserConfigurationException {
        if (file == null)
            throw new FileNotFoundException("No platform description file");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * @return the attribute of the device, or null if the device or the attribute is absent
     */
    private String attribute(String deviceName, String attributeName) {
        final Element device = devicesByName.get(deviceName);
        return device != null && device.hasAttribute(attributeName) ? device.getAttribute(attributeName) : null;
    }

    private List<String> devicesWhere(String attributeName, String value) {
        final List<String> names = new ArrayList<>();
        for (Element device : devices) {
            if (device.getAttribute(attributeName).equals(value))
                names.add(device.getAttribute("name"));
        }
        return names;
    }

    // Devices

    public List<String> getAllDevices() {
        final List<String> names = new ArrayList<>();
        for (Element device : devices)
            names.add(device.getAttribute("name"));
        return names;
    }

    /**
     * @return true if a device has that name or type
     */
    public boolean deviceExists(String nameOrType) {
        return devicesByName.containsKey(nameOrType) || getFirstDeviceOfType(nameOrType) != null;
    }

    public String getDeviceType(String deviceName) {
        return attribute(deviceName, "type");
    }

    /**
     * @return the name of the first device of the type, or null
     */
    public String getFirstDeviceOfType(String type) {
        final List<String> names = devicesWhere("type", type);
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * @return the index of the device, or -1 if there is no such device
     */
    public int getDeviceIndex(String deviceName) {
        final Element device = devicesByName.get(deviceName);
        if (device == null)
            return -1;
        return device.hasAttribute("index") ? Integer.decode(device.getAttribute("index")) : devices.indexOf(device) + 1;
    }

    /**
     * @return the value of the information item of the device, or "" if it has none
     */
    public String getDeviceInfoItem(String deviceName, String itemName) {
        final Element device = devicesByName.get(deviceName);
        if (device != null) {
            final NodeList items = device.getElementsByTagName("info");
            for (int i = 0; i < items.getLength(); i++) {
                final Element item = (Element) items.item(i);
                if (item.getAttribute("name").equals(itemName))
                    return item.getAttribute("value");
            }
        }
        return "";
    }

    public String getDapForDevice(String deviceName) {
        return attribute(deviceName, "dap");
    }

    public int getDapIndexForDevice(String deviceName) {
        final String dap = getDapForDevice(deviceName);
        return dap != null ? getDeviceIndex(dap) : -1;
    }

    /**
     * @return the devices that are access ports of a DAP
     */
    public List<String> getAccessPorts() {
        final List<String> names = new ArrayList<>();
        for (Element device : devices) {
            if (device.hasAttribute("ap"))
                names.add(device.getAttribute("name"));
        }
        return names;
    }

    /**
     * @return the access port index of the device, or -1
     */
    public int getApIndex(String deviceName) {
        final String ap = attribute(deviceName, "ap");
        return ap != null ? Integer.decode(ap) : -1;
    }

    /**
     * @return the kind of access port, such as AHB-AP, or ""
     */
    public String getApType(String deviceName) {
        final String apType = attribute(deviceName, "ap_type");
        return apType != null ? apType : "";
    }

    /**
     * @return the device through which the device is reached, or null
     */
    public String getParentDevice(String deviceName) {
        return attribute(deviceName, "parent");
    }

    public String getMemAccessor(String deviceName) {
        return getParentDevice(deviceName);
    }

    public long getBaseAddress(String deviceName) {
        final String base = attribute(deviceName, "base");
        return base != null ? Long.decode(base) : 0;
    }

    // Cores

    public boolean isV8Platform() {
        for (Element device : devices) {
            if (getDeviceInfoItem(device.getAttribute("name"), "ARCHITECTURE").startsWith("V8"))
                return true;
        }
        return false;
    }

    /**
     * @return true for a core of an M profile architecture (V6-M, V7-M, V8-M)
     */
    public boolean isMSeriesCore(String coreName) {
        return getDeviceInfoItem(coreName, "ARCHITECTURE").endsWith("-M");
    }

    /**
     * @return the type of the first M profile core, or null
     */
    public String getFirstMSeriesCoreType() {
        for (Element device : devices) {
            if (isMSeriesCore(device.getAttribute("name")))
                return device.getAttribute("type");
        }
        return null;
    }

    public String getMacrocellForCore(String coreName) {
        return attribute(coreName, "macrocell");
    }

    public String getCoreNameForTraceSource(String traceSourceName) {
        return attribute(traceSourceName, "core");
    }

    private String getDeviceForCore(String coreName, Set<String> types) {
        for (String name : devicesWhere("core", coreName)) {
            if (types.contains(getDeviceType(name)))
                return name;
        }
        return null;
    }

    public String getTraceSourceForCore(String coreName) {
        return getDeviceForCore(coreName, TRACE_SOURCE_TYPES);
    }

    public String getCTIForCore(String coreName) {
        return getDeviceForCore(coreName, Collections.singleton("CSCTI"));
    }

    public List<String> getCoreTypeCores(String coreType) {
        return devicesWhere("type", coreType);
    }

    public List<String> getClusterCores(String clusterName) {
        return devicesWhere("cluster", clusterName);
    }

    /**
     * @return the cores of each cluster, by cluster name
     */
    public Map<String, List<String>> getClusterInfo() {
        final Map<String, List<String>> clusters = new LinkedHashMap<>();
        for (Element device : devices) {
            if (device.hasAttribute("cluster"))
                clusters.computeIfAbsent(device.getAttribute("cluster"), c -> new ArrayList<>()).add(device.getAttribute("name"));
        }
        return clusters;
    }

    /**
     * @return by core type, the cores of each type that is in more than one cluster
     */
    public Map<String, List<String>> getMultiClusterInfo() {
        final Map<String, List<String>> byType = new LinkedHashMap<>();
        final Map<String, Set<String>> clustersOfType = new HashMap<>();
        for (Element device : devices) {
            if (device.hasAttribute("cluster")) {
                byType.computeIfAbsent(device.getAttribute("type"), t -> new ArrayList<>()).add(device.getAttribute("name"));
                clustersOfType.computeIfAbsent(device.getAttribute("type"), t -> new LinkedHashSet<>()).add(device.getAttribute("cluster"));
            }
        }
        byType.keySet().removeIf(type -> clustersOfType.get(type).size() < 2);
        return byType;
    }

    /**
     * @return the cores of each cluster when the clusters hold more than one core type, else
     *         an empty map
     */
    public Map<String, List<String>> getHeterogeneousDebugInfo() {
        final Set<String> types = new LinkedHashSet<>();
        for (Element device : devices) {
            if (device.hasAttribute("cluster"))
                types.add(device.getAttribute("type"));
        }
        return types.size() > 1 ? getClusterInfo() : Collections.emptyMap();
    }

    // Cross triggers

    private Element trigger(String attributeName, String deviceName) {
        for (Element trigger : triggers) {
            if (trigger.getAttribute(attributeName).equals(deviceName))
                return trigger;
        }
        return null;
    }

    /**
     * @return the CTI that the device sends a trigger to, or null
     */
    public String getOutCTI(String deviceName) {
        final Element trigger = trigger("from", deviceName);
        return trigger != null ? trigger.getAttribute("to") : null;
    }

    /**
     * @return the CTI input that the device drives, or -1
     */
    public int getOutCTITrigger(String deviceName) {
        final Element trigger = trigger("from", deviceName);
        return trigger != null ? Integer.decode(trigger.getAttribute("trigger")) : -1;
    }

    /**
     * @return the CTI that sends a trigger to the device, or null
     */
    public String getInCTI(String deviceName) {
        final Element trigger = trigger("to", deviceName);
        return trigger != null ? trigger.getAttribute("from") : null;
    }

    /**
     * @return the CTI output that drives the device, or -1
     */
    public int getInCTITrigger(String deviceName) {
        final Element trigger = trigger("to", deviceName);
        return trigger != null ? Integer.decode(trigger.getAttribute("trigger")) : -1;
    }

    // Trace topology

    /**
     * @return the devices on a trace path from the source to the destination, both included,
     *         or an empty list if there is none
     */
    public List<String> getPathDevices(String source, String destination) {
        final Map<String, String> reachedFrom = new HashMap<>();
        final ArrayDeque<String> queue = new ArrayDeque<>(Collections.singleton(source));
        reachedFrom.put(source, null);
        while (!queue.isEmpty()) {
            final String device = queue.remove();
            if (device.equals(destination)) {
                final List<String> path = new ArrayList<>();
                for (String d = device; d != null; d = reachedFrom.get(d))
                    path.add(0, d);
                return path;
            }
            for (Element link : links) {
                if (link.getAttribute("from").equals(device) && !reachedFrom.containsKey(link.getAttribute("to"))) {
                    reachedFrom.put(link.getAttribute("to"), device);
                    queue.add(link.getAttribute("to"));
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return each funnel downstream of the source with the input port that its trace enters by
     */
    public List<Tuple<String, Integer>> getConnectedFunnels(String source) {
        final List<Tuple<String, Integer>> funnels = new ArrayList<>();
        final Set<String> reached = new LinkedHashSet<>(Collections.singleton(source));
        final ArrayDeque<String> queue = new ArrayDeque<>(reached);
        while (!queue.isEmpty()) {
            final String device = queue.remove();
            for (Element link : links) {
                final String to = link.getAttribute("to");
                if (link.getAttribute("from").equals(device)) {
                    if ("CSTFunnel".equals(getDeviceType(to)))
                        funnels.add(Tuple.getInstance(to, Integer.decode(link.getAttribute("port"))));
                    if (reached.add(to))
                        queue.add(to);
                }
            }
        }
        return funnels;
    }

    /**
     * @return the funnel's input ports that have a trace connection
     */
    public List<Integer> getEnabledFunnelPorts(String funnelName) {
        final List<Integer> ports = new ArrayList<>();
        for (Element link : links) {
            if (link.getAttribute("to").equals(funnelName))
                ports.add(Integer.decode(link.getAttribute("port")));
        }
        return ports;
    }

    /**
     * @return the first trace source with a path to the sink, or null
     */
    public String getSourceForTraceSink(String sink) {
        for (Element device : devices) {
            final String name = device.getAttribute("name");
            if (TRACE_SOURCE_TYPES.contains(device.getAttribute("type")) && !getPathDevices(name, sink).isEmpty())
                return name;
        }
        return null;
    }

    /**
     * @return the devices on the paths from the sources to the sink, the sink first and each
     *         source after the devices its trace passes
     */
    public List<String> getTraceComponentOrder(String sink, List<String> sources) {
        final Set<String> order = new LinkedHashSet<>();
        for (String source : sources) {
            final List<String> path = new ArrayList<>(getPathDevices(source, sink));
            Collections.reverse(path);
            order.addAll(path);
        }
        return new ArrayList<>(order);
    }

    /**
     * @return the devices between the sources and the sink that must be set up for the trace of
     *         the sources to reach the sink, the sink included
     */
    public List<String> generateManagedDevices(String sink, List<String> sources) {
        final List<String> managed = getTraceComponentOrder(sink, sources);
        managed.removeAll(sources);
        return managed;
    }

    /**
     * @return the formatter mode set for the trace capture device, or ""
     */
    public String getFormatterModeForCapture(String captureName) {
        return getDeviceInfoItem(captureName, "FORMATTER_MODE");
    }

    /**
     * @return the capture mode of trace leaving the chip: Continuous unless the platform sets one
     */
    public String getTraceModeForOffChipTrace() {
        return platform.hasAttribute("trace_mode") ? platform.getAttribute("trace_mode") : "Continuous";
    }

    /**
     * @return the name of the embedded trace sink, or null
     */
    public String getETS() {
        return getFirstDeviceOfType("ETS");
    }
}
