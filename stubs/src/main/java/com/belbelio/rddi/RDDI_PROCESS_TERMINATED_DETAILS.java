package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDI_PROCESS_TERMINATED_DETAILS {
    private long signalNumber;
    private long exitCode;

    /**
     * @return the signal that ended the process
     */
    public long getSignalNumber() {
        return signalNumber;
    }

    public long getExitCode() {
        return exitCode;
    }
}
