package com.belbelio.debug.securedebugmanager;

/*
 * Stand-in for the secure debug manager, a native library that this machine lacks.
 */
public interface SDMCallbacks {
    /**
     * Told as each step of SDMInit (an index into SecureDebugManagerNative.SDM_Init_Steps)
     * progresses.
     */
    @FunctionalInterface
    interface ProgressReportCallback {
        void progress(int step, int percentComplete);
    }
}
