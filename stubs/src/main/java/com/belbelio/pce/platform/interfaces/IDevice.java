package com.belbelio.pce.platform.interfaces;

import com.belbelio.pce.componentDB.interfaces.IConfigItem;

import java.util.List;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public interface IDevice {
    String getDeviceName();

    List<IConfigItem> getConfigOptions();
}
