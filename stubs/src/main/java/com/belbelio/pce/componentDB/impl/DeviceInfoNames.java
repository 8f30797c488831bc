package com.belbelio.pce.componentDB.impl;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public class DeviceInfoNames {
    public static final String ARCHITECTURE = "ARCHITECTURE";
    public static final String AXI_BUS_WIDTH = "AXI_BUS_WIDTH";
    public static final String CTI_INVASIVE_CONFIG = "CTI_INVASIVE_CONFIG";
    public static final String EXCLUDE_FROM_DTSL = "EXCLUDE_FROM_DTSL";
    public static final String SECURE_DEBUG_MANAGER_MANIFEST = "SECURE_DEBUG_MANAGER_MANIFEST";
    public static final String SECURE_DEBUG_MANAGER_RESET_TYPE = "SECURE_DEBUG_MANAGER_RESET_TYPE";
    public static final String SECURE_DEBUG_UNLOCK = "SECURE_DEBUG_UNLOCK";
    public static final String TRACE_CONFIG_TYPE = "TRACE_CONFIG_TYPE";
}
