package com.belbelio.debug.securedebugmanager;

/*
 * Stand-in for the secure debug manager, a native library that this machine lacks.
 */
public class SecureDebugManagerNative {
    /** Names of the steps of SDMInit, by step index. */
    public static final String[] SDM_Init_Steps = {
        "Load", "Open connection", "Read identity", "Request challenge",
        "Get response", "Send response", "Unlock", "Finish"
    };
}
