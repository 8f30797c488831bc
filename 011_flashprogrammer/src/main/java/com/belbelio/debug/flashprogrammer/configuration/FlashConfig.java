/*
 * Reads a flash configuration XML file in the constructor and keeps the devices it describes as a
 * list of FlashDeviceInfo. The constructor parses the whole document. readDevice then builds one
 * device from each device element, calling readScript for the setup and teardown elements and
 * resolve for every script path, while children picks out direct child elements by tag. Parse
 * errors and unreadable region numbers are thrown as FlashProgrammerException, so a configuration
 * is either read completely or not at all.
 */
package com.belbelio.debug.flashprogrammer.configuration;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.FlashRegion;
import com.belbelio.debug.flashprogrammer.IFlashMethodInfo;
import com.belbelio.debug.flashprogrammer.ITargetScript;
import com.belbelio.debug.flashprogrammer.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A flash configuration file: the flash devices, each with its regions, flash method, target
 * scripts and parameters.
 * <pre>
 * &lt;flash_config&gt;
 *   &lt;device name="NOR0" type="NOR flash"&gt;
 *     &lt;description&gt;Boot flash&lt;/description&gt;
 *     &lt;region address="0x0" size="0x100000"/&gt;
 *     &lt;method script="FDB://nor.py" class="NORFlash"/&gt;
 *     &lt;setup script="board.py" method="setup"/&gt;
 *     &lt;teardown script="board.py" method="teardown"/&gt;
 *     &lt;parameter name="clock" value="100"/&gt;
 *   &lt;/device&gt;
 * &lt;/flash_config&gt;
 * </pre>
 * Script paths are resolved by the path resolver, then against the configuration's directory.
 * Without regions, a device takes those of its method.
 */
public class FlashConfig {

    /**
     * Kept so that a relative script path that the resolver does not find can fall back to this
     * file's directory.
     */
    private final File mConfigFile;
    private final IPathResolver mPathResolver;
    /**
     * Filled in document order by the constructor and returned itself by getDevices, so callers
     * share this list and can change it.
     */
    private final List<FlashDeviceInfo> mDevices = new ArrayList<FlashDeviceInfo>();

    /**
     * Reads a flash configuration file.
     *
     * @param configFile the file
     * @param pathResolver the resolver for the script paths
     * @throws FlashProgrammerException if the file cannot be read or is not valid
     */
    public FlashConfig(File configFile, IPathResolver pathResolver) throws FlashProgrammerException {
        mConfigFile = configFile;
        mPathResolver = pathResolver;
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getDocumentElement();
        } catch (SAXParseException e) {
            throw new FlashProgrammerException(Messages.SAX_PARSE_ERROR.format(configFile, e.getLineNumber(),
                    e.getColumnNumber(), e.getLocalizedMessage()), e);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new FlashProgrammerException(Messages.XML_PARSE_ERROR.format(configFile, e.getLocalizedMessage()), e);
        }
        // Only device elements directly under the root are read; the root's own tag name is not
        // checked.
        for (Element device : children(root, "device")) {
            mDevices.add(readDevice(device));
        }
    }

    /**
     * @return the devices in file order
     */
    public List<FlashDeviceInfo> getDevices() {
        return mDevices;
    }

    /**
     * A method element is required. For method, description, setup and teardown, only the first
     * such child counts. An absent attribute reads as an empty string, so a device without a name
     * attribute gets the name "". The description is trimmed, and it is empty when there is no
     * description element.
     */
    private FlashDeviceInfo readDevice(Element device) throws FlashProgrammerException {
        String name = device.getAttribute("name");
        List<Element> methods = children(device, "method");
        if (methods.isEmpty()) {
            throw new FlashProgrammerException(Messages.METHOD_NOT_FOUND.format(name));
        }
        // The script is resolved here, so its file is fixed when the configuration is read.
        final File methodScript = resolve(methods.get(0).getAttribute("script"));
        final String methodClass = methods.get(0).getAttribute("class");
        IFlashMethodInfo methodInfo = new IFlashMethodInfo() {
            @Override
            public FlashMethodType getType() {
                return FlashMethodType.JYTHON;
            }

            @Override
            public File getScriptFile() {
                return methodScript;
            }

            @Override
            public String getMethodClass() {
                return methodClass;
            }
        };
        List<Element> descriptions = children(device, "description");
        FlashDeviceInfo info = new FlashDeviceInfo(name, device.getAttribute("type"),
                descriptions.isEmpty() ? "" : descriptions.get(0).getTextContent().trim(), methodInfo,
                readScript(device, "setup"), readScript(device, "teardown"));
        for (Element region : children(device, "region")) {
            try {
                info.addRegion(new FlashRegion(region.getAttribute("address"), region.getAttribute("size")));
            } catch (NumberFormatException e) {
                // A NumberFormatException from building a region is reported with the element's
                // tag name, so the message points at the region element.
                throw new FlashProgrammerException(Messages.SAX_PARSE_ERROR_CONTEXT.format(e.getLocalizedMessage(),
                        region.getTagName()), e);
            }
        }
        for (Element parameter : children(device, "parameter")) {
            // A repeated parameter name replaces the earlier value but keeps its first position in
            // the device's insertion-ordered map.
            info.getParameters().put(parameter.getAttribute("name"), parameter.getAttribute("value"));
        }
        return info;
    }

    /**
     * Returns null when the device has no element of this tag.
     */
    private ITargetScript readScript(Element device, String tag) {
        List<Element> scripts = children(device, tag);
        if (scripts.isEmpty()) {
            return null;
        }
        final File script = resolve(scripts.get(0).getAttribute("script"));
        final String method = scripts.get(0).getAttribute("method");
        return new ITargetScript() {
            @Override
            public File getScriptFile() {
                return script;
            }

            @Override
            public String getMethod() {
                return method;
            }
        };
    }

    /**
     * Tries the path resolver first. Only when that file does not exist and is relative is the
     * path taken against the configuration's directory. For example, "board.py" in /cfg/flash.xml
     * gives /cfg/board.py unless the resolver's file exists. The fallback is returned even if it
     * does not exist either.
     */
    private File resolve(String path) {
        File file = mPathResolver.resolve(path);
        if (!file.exists() && !file.isAbsolute()) {
            // getAbsoluteFile comes first because a configuration named by a bare file name such
            // as flash.xml has no parent, and getParentFile would then return null.
            file = new File(mConfigFile.getAbsoluteFile().getParentFile(), path);
        }
        return file;
    }

    /**
     * Collects direct child elements only, in document order, matching the node name exactly;
     * elements of that tag nested deeper are not returned.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
