package com.belbelio.debug.securedebugmanager;

import java.io.File;

/*
 * Stand-in for the secure debug manager, a native library that this machine lacks.
 */
public class SecureDebugManager {
    /** Result of every call: the manager is not loaded. */
    public static final int SDM_NOT_LOADED = -1;

    /**
     * Loads the secure debug manager described by the manifest.
     *
     * @throws SecureDebugManagerLoadException always: the native library is not available here
     */
    public static void initialise(File manifest) throws SecureDebugManagerLoadException {
        throw new SecureDebugManagerLoadException("Cannot load the secure debug manager " + manifest
                + ": the secure debug manager library is not available on this machine");
    }

    public static int SDMInit(int resetType, int dapIndex, int deviceIndex, String connectionAddress, String configFile,
            SDMCallbacks.ProgressReportCallback progressCallback, Object userInputCallback, Object userData) {
        return SDM_NOT_LOADED;
    }

    public static int SDMResumeBoot() {
        return SDM_NOT_LOADED;
    }

    public static int SDMEnd(boolean keepSession) {
        return SDM_NOT_LOADED;
    }
}
