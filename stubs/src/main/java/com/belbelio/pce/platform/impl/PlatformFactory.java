package com.belbelio.pce.platform.impl;

import com.belbelio.pce.componentDB.interfaces.IConfigItem;
import com.belbelio.pce.exceptions.DSParseException;
import com.belbelio.pce.manager.StringBasedPlatformManager;
import com.belbelio.pce.platform.interfaces.IDevice;
import com.belbelio.pce.platform.interfaces.IPlatform;
import com.belbelio.pce.platform.xml.IConfigParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public class PlatformFactory {

    public static IPlatform createPlatform() {
        final List<IDevice> devices = new ArrayList<>();
        return new IPlatform() {
            @Override
            public List<IDevice> getDevices(boolean all) {
                return devices;
            }
        };
    }

    /**
     * @return a parser that adds the devices of the file, with their config items, to a platform
     */
    public static IConfigParser createConfigFileParser(File file) {
        return platform -> {
            final NodeList deviceElements = StringBasedPlatformManager.readPlatformFile(file).getElementsByTagName("device");
            for (int i = 0; i < deviceElements.getLength(); i++) {
                final Element device = (Element) deviceElements.item(i);
                final String name = device.getAttribute("name");
                if (name.isEmpty())
                    throw new DSParseException("A device without a name in " + file);
                final String base = device.getAttribute("base");
                try {
                    if (!base.isEmpty())
                        Long.decode(base);
                } catch (NumberFormatException e) {
                    throw new AddressFormatException("Bad base address " + base + " of " + name);
                }
                final List<IConfigItem> options = new ArrayList<>();
                final NodeList configs = device.getElementsByTagName("config");
                for (int c = 0; c < configs.getLength(); c++) {
                    final String value = ((Element) configs.item(c)).getAttribute("value");
                    options.add(() -> value);
                }
                platform.getDevices(true).add(new IDevice() {
                    @Override
                    public String getDeviceName() {
                        return name;
                    }

                    @Override
                    public List<IConfigItem> getConfigOptions() {
                        return options;
                    }
                });
            }
        };
    }
}
