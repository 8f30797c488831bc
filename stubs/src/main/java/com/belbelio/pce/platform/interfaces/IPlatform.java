package com.belbelio.pce.platform.interfaces;

import java.util.List;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public interface IPlatform {
    /**
     * @param all unused: every device is returned
     * @return the devices in file order
     */
    List<IDevice> getDevices(boolean all);
}
