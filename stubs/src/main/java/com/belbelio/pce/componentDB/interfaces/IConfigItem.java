package com.belbelio.pce.componentDB.interfaces;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public interface IConfigItem {
    String getValue();
}
